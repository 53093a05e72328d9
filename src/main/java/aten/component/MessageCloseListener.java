/*
 * Window listener that hides the MessageOSD's window when the user asks to close it.
 */
package aten.component;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MessageCloseListener extends WindowAdapter {
	final MessageOSD osd;

	MessageCloseListener(MessageOSD osd) {
		super();
		this.osd = osd;
	}

	public void windowClosing(WindowEvent e) {
		osd.window.setVisible(false);
	}

}
