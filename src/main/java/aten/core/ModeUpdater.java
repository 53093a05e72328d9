/*
 * Implemented by a viewer. OverlayController uses getTopFrame, setOwnerWindow and
 * requestFitSizeZoom, and resets the owner window to null when it hides the overlay.
 */
package aten.core;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JFrame;

public interface ModeUpdater
{
	public void updateVideoSetting(CCModeSettings modeSetup);
	public void updateConfigSetting(CCModeSettings modeSetup);
	public void setSystemMacro(Vector items);
	public void notifyOSDRect(Rectangle rect);
	public int requestFitSizeZoom(int width, int height);
	public JFrame getTopFrame();
	public void setOwnerWindow(Window wnd);
}
