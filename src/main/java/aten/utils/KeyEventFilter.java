package aten.utils;

import aten.core.AppSettings;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

/**
 * Echoes the viewer's key presses and releases to the on-screen keyboard.
 */
public class KeyEventFilter implements KeyEventDispatcher
{
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		if (AppSettings.keyStateListener != null && e.getID() != KeyEvent.KEY_TYPED)
			AppSettings.keyStateListener.onKeyEvent(e, e.getID() == KeyEvent.KEY_PRESSED);
		return false;
	}
}
