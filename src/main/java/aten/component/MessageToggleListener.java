/*
 * Action listener that disables both mode controls under a waiting tooltip. It then requests mode
 * 1 when the toggle is selected, otherwise mode 0.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageToggleListener implements ActionListener {
	final MessageOSD osd;

	MessageToggleListener(MessageOSD osd) {
		this.osd = osd;
	}

	public void actionPerformed(ActionEvent e) {
		osd.modeToggle.setToolTipText("Waiting...");
		osd.modeToggle.setEnabled(false);
		osd.modeControl.setEnabled(false);
		if (osd.modeToggle.isSelected()) {
			osd.setMode(1);
		} else {
			osd.setMode(0);
		}
	}

}
