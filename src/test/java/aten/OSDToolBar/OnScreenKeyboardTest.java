package aten.OSDToolBar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aten.AppState;
import aten.core.AppSettings;
import aten.core.CCModeSettings;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class OnScreenKeyboardTest {

	@Test
	void clickSendsKeyWithLatchedShiftOrCapsLockAndLayoutsResizeTheDialog() throws Exception {
		List<String> sent = new ArrayList<>();
		OSDToolBar.sharedSettings = new CCModeSettings();
		AppSettings.keyListener = recorder(sent);
		JFrame owner = new JFrame();
		owner.setBounds(0, 0, 1000, 700);
		AppState.mainComponent = owner.getContentPane();
		OnScreenKeyboard keyboard = OnScreenKeyboard.getInstance(41);
		try {
			SwingUtilities.invokeAndWait(() -> {
				keyboard.init();
				keyboard.setDialogVisible(true);
			});
			ToolBarDialog panel = keyboard.keyPanel;
			click(panel, "Shift");
			click(panel, "A");
			assertEquals(List.of("P16/1", "P65/1", "T65/1", "R65/1", "R16/0"), sent);
			sent.clear();
			click(panel, "Caps");
			click(panel, "B");
			assertEquals(List.of("P20/0", "R20/0", "P66/0", "T66/0", "R66/0"), sent);

			int narrow = keyboard.dialog.getWidth();
			assertFalse(label(panel, "F13").isVisible());
			SwingUtilities.invokeAndWait(() -> panel.layoutSelector.setSelectedIndex(1));
			assertTrue(label(panel, "F13").isVisible());
			assertEquals(narrow + 54, settledWidth(keyboard.dialog, narrow + 54));
			assertFalse(label(panel, "Num").isVisible());
			SwingUtilities.invokeAndWait(() -> panel.expandToggle.dispatchEvent(
					new MouseEvent(panel.expandToggle, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			assertTrue(label(panel, "Num").isVisible());
			assertEquals(narrow + 270, settledWidth(keyboard.dialog, narrow + 270));
		} finally {
			AppSettings.keyListener = null;
			AppState.mainComponent = null;
			SwingUtilities.invokeAndWait(owner::dispose);
		}
	}

	/** The window's width once the window system has reported the last resize (an earlier report can undo it meanwhile). */
	static int settledWidth(Window w, int expected) throws InterruptedException {
		for (int i = 0; i < 50 && w.getWidth() != expected; i++) {
			Thread.sleep(100);
		}
		return w.getWidth();
	}

	static KeyListener recorder(List<String> sent) {
		return new KeyListener() {
			public void keyPressed(KeyEvent e) {
				sent.add("P" + e.getKeyCode() + "/" + e.getModifiersEx() / KeyEvent.SHIFT_DOWN_MASK);
			}

			public void keyReleased(KeyEvent e) {
				sent.add("R" + e.getKeyCode() + "/" + e.getModifiersEx() / KeyEvent.SHIFT_DOWN_MASK);
			}

			public void keyTyped(KeyEvent e) {
				sent.add("T" + (int) e.getKeyChar() + "/" + e.getModifiersEx() / KeyEvent.SHIFT_DOWN_MASK);
			}
		};
	}

	static JLabel label(ToolBarDialog panel, String text) {
		for (Component c : panel.getComponents()) {
			if (c instanceof JLabel && text.equals(((JLabel) c).getText())) {
				return (JLabel) c;
			}
		}
		throw new AssertionError(text + " missing");
	}

	static void click(ToolBarDialog panel, String key) throws Exception {
		Rectangle r = label(panel, key).getBounds();
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, id, 0, 0,
					(int) r.getCenterX(), (int) r.getCenterY(), 1, false, MouseEvent.BUTTON1)));
		}
	}
}
