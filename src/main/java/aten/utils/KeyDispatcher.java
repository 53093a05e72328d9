package aten.utils;

import aten.core.AppSettings;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

/**
 * Passes key presses and releases through the macro hot-key filter; a matched hot key is consumed.
 * A substitute key goes on as the key it stands for.
 */
public class KeyDispatcher implements KeyEventDispatcher
{
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		if (AppSettings.keyFilter == null || e.getID() == KeyEvent.KEY_TYPED)
			return false;
		KeyEvent t = AppSettings.keyFilter.translate(e);
		if (AppSettings.keyFilter.filter(t) == 1)
			return true;
		if (t == e)
			return false;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(e.getComponent(), t);
		return true;
	}
}
