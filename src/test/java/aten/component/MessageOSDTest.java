package aten.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class MessageOSDTest {

	@Test
	void enterSendsTheTypedTextOnlyAndNothingWhenEmpty() throws Exception {
		MessageOSD osd = MessageOSD.getInstance();
		SwingUtilities.invokeAndWait(() -> {
			if (osd.window == null) {
				osd.init();
			}
			JTextArea history = (JTextArea) ((JScrollPane) osd.window.getContentPane().getComponent(1)).getViewport().getView();
			history.setText("");
			osd.inputArea.setText("hello");
			enter(osd.inputArea);
			enter(osd.inputArea);
			assertTrue(history.getText().endsWith(": hello\n"), history.getText());
			assertEquals(1, history.getLineCount() - 1);
			assertEquals("", osd.inputArea.getText());
		});
	}

	/** Enter as Swing handles it: the key binding on the press, then the key listeners on the typed char. */
	private static void enter(JTextArea input) {
		Action binding = input.getActionMap().get(input.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
		if (binding != null) {
			binding.actionPerformed(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, "\n"));
		}
		KeyEvent typed = new KeyEvent(input, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n');
		for (KeyListener l : input.getKeyListeners()) {
			l.keyTyped(typed);
		}
	}
}
