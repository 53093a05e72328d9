/*
 * Key listener for the MessageOSD input area. Plain Enter sends the text and clears it, Ctrl+Enter
 * appends a newline, and each key release enables Send only when text exists.
 */
package aten.component;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class MessageKeyListener extends KeyAdapter {

	final MessageOSD osd;

	MessageKeyListener(MessageOSD osd) {
		super();
		this.osd = osd;
	}

	public void keyTyped(KeyEvent event) {
		// Enter sends, Ctrl+Enter inserts a line break
		if (event.getKeyChar() == '\n') {
			if (event.isControlDown()) {
				osd.inputArea.append("\n");
			} else {
				osd.sendMessage(osd.inputArea.getText());

				osd.inputArea.setText("");
			}
		}
	}

	public void keyReleased(KeyEvent e) {
		int len = osd.inputArea.getText().length();

		if (len > 0) {
			osd.sendButton.setEnabled(true);
		} else {
			osd.sendButton.setEnabled(false);
		}
	}

}
