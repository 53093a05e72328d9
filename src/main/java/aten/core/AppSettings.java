/*
 * Static slots for shared key and viewer listeners, the key filter, the active CCModeSettings and
 * a port-change callback, plus a global enabled flag that other code reads and assigns directly.
 */
package aten.core;

import java.awt.Component;
import java.awt.event.KeyListener;

public class AppSettings implements java.io.Serializable
{
	public static KeyListener keyListener = null;
	public static Component component = null;
	public static KeyStateListener keyStateListener = null;
	public static KeyListener fallbackKeyListener = null;
	public static KeyEventFilter keyFilter = null;
	public static ViewerEventListener viewerListener = null;
	public static CCModeSettings modeSettings = null;
	public static PortListener portListener = null;

	public static boolean enabled = true;

	public interface PortListener {
		void onPortChanged(int port, int subPort);
	}
}
