/*
 * Key contract: translate maps a KeyEvent to a KeyEvent, and filter returns an int for one.
 */
package aten.core;

import java.awt.event.KeyEvent;

public interface KeyEventFilter
{
	KeyEvent translate(KeyEvent e);
	int filter(KeyEvent e);
}
