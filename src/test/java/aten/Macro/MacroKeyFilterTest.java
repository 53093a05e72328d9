package aten.Macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aten.OSDToolBar.OnScreenKeyboard;
import aten.core.AppSettings;
import aten.utils.KeyDispatcher;

import com.jalvoro.javaclient.MacroManager;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class MacroKeyFilterTest {

	@Test
	void hotkeyIsSwallowedBrokenSequenceFlushedAndSubstituteKeyBecomesAlt() throws Exception {
		Map devices = MacroEditorTest.devices();
		devices.put("device", null);
		List<String> remote = new ArrayList<>();
		List<String> target = new ArrayList<>();
		JLabel view = new JLabel();
		view.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				target.add(KeyEvent.getKeyText(e.getKeyCode()) + (e.isAltDown() ? "+alt" : ""));
			}
		});
		try {
			MacroManager.getInstance().initDefaultMacros();
			MacroManager.getInstance().rebuildEvents();
			AppSettings.keyFilter = MacroKeyFilter.getInstance(0);
			OnScreenKeyboard.getInstance(0).keyPanel.setKeyHandler(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					remote.add("P" + KeyEvent.getKeyText(e.getKeyCode()));
				}

				public void keyReleased(KeyEvent e) {
					remote.add("R" + KeyEvent.getKeyText(e.getKeyCode()));
				}
			});
			KeyDispatcher dispatcher = new KeyDispatcher();
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(dispatcher.dispatchKeyEvent(key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_F2)));
				assertFalse(dispatcher.dispatchKeyEvent(key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_A)));
				assertEquals(List.of("PF2"), remote);

				for (int code : new int[] { KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4 }) {
					assertTrue(dispatcher.dispatchKeyEvent(key(view, KeyEvent.KEY_PRESSED, code)));
					assertTrue(dispatcher.dispatchKeyEvent(key(view, KeyEvent.KEY_RELEASED, code)));
				}
				assertEquals(List.of("PF2"), remote);

				assertTrue(dispatcher.dispatchKeyEvent(key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_F12)));
				assertEquals(List.of("Alt+alt"), target);
			});
		} finally {
			devices.remove("device");
			AppSettings.keyFilter = null;
			OnScreenKeyboard.getInstance(0).keyPanel.setKeyHandler(null);
		}
	}

	static KeyEvent key(Component c, int id, int code) {
		return new KeyEvent(c, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
	}
}
