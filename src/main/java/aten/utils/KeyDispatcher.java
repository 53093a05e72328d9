package aten.utils;

import aten.core.AppSettings;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

/**
 * Passes key presses and releases through the macro hot-key filter; a matched hot key is consumed.
 */
public class KeyDispatcher implements KeyEventDispatcher
{
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		if (AppSettings.keyFilter == null || e.getID() == KeyEvent.KEY_TYPED)
			return false;
		return AppSettings.keyFilter.filter(AppSettings.keyFilter.translate(e)) == 1;
	}
}
