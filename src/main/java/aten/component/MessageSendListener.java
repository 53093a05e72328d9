/*
 * Action listener that sends the input area's current text through the MessageOSD, then empties
 * the input area.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageSendListener implements ActionListener {
	final MessageOSD osd;

	MessageSendListener(MessageOSD osd) {
		this.osd = osd;
	}

	public void actionPerformed(ActionEvent e) {
		osd.sendMessage(osd.inputArea.getText());

		osd.inputArea.setText("");
	}

}
