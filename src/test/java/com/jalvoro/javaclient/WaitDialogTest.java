package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class WaitDialogTest {

	@Test
	void laysOutLabelBarAndCancelThenCancelCloses() throws Exception {
		WaitDialog dialog = new WaitDialog(null, false);
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(true));
		Container pane = dialog.getContentPane();
		Component label = find(pane, JLabel.class);
		Component bar = find(pane, JProgressBar.class);
		JButton cancel = (JButton) find(pane, JButton.class);
		assertTrue(label.getWidth() > 0 && bar.getWidth() > 0 && cancel.getWidth() > 0);
		assertTrue(label.getY() < bar.getY() && bar.getY() < cancel.getY());
		assertTrue(cancel.getX() + cancel.getWidth() <= pane.getWidth());
		assertFalse(dialog.isCancelled());

		SwingUtilities.invokeAndWait(cancel::doClick);
		assertTrue(dialog.isCancelled());
		assertFalse(dialog.isDisplayable());
	}

	private static Component find(Container pane, Class<?> type) {
		for (Component c : pane.getComponents()) {
			if (type.isInstance(c)) {
				return c;
			}
		}
		throw new AssertionError(type.getSimpleName() + " missing");
	}
}
