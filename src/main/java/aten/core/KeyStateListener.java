/*
 * Receives each key event with its pressed state, and receives the shift, ctrl, alt, win and Caps
 * Lock states together.
 */
package aten.core;

import java.awt.event.KeyEvent;

public interface KeyStateListener
{
	public void onKeyEvent(KeyEvent e, boolean down);
	public void setModifierStates(boolean shift, boolean ctrl, boolean alt, boolean win, boolean capsLock);
}
