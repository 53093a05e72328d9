package aten.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aten.AppState;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.OSDToolBar.OSDToolBar;
import aten.OSDToolBar.OnScreenKeyboard;
import aten.core.CCModeSettings;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class CCModeStoreTest {

	@Test
	void settingsAndKeyboardStateLoadBackAndOtherFormatsGiveDefaults() throws Exception {
		File dat = new File(new File(CC2000Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getParentFile(), "CCMode.dat");
		byte[] before = dat.exists() ? Files.readAllBytes(dat.toPath()) : null;
		JFrame owner = new JFrame();
		AppState.mainComponent = owner.getContentPane();
		CCModeSettings settings = new CCModeSettings();
		OSDToolBar.sharedSettings = settings;
		OnScreenKeyboard keyboard = OnScreenKeyboard.getInstance(DeviceClientManager.getActiveClientIndex());
		try {
			SwingUtilities.invokeAndWait(() -> {
				keyboard.init();
				keyboard.setDialogVisible(true);
				keyboard.keyPanel.cursorBox.setSelectedIndex(1);
				keyboard.keyPanel.layoutSelector.setSelectedIndex(1);
			});
			settings.cursorMode = 2;
			settings.transparent = true;
			settings.enabled[5] = false;
			settings.properties.put("CC2KSN.logfilename", "serial.log");
			assertTrue(CCModeStore.saveMode(settings));
			assertEquals(1, settings.keyboardStyle);
			assertEquals(1, settings.keyboardOffset);

			OSDToolBar.cursorMode = 0;
			CCModeSettings loaded = CCModeStore.loadMode(false);
			assertTrue(settings.equals(loaded));
			assertEquals(2, OSDToolBar.cursorMode);

			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dat))) {
				out.writeInt(30);
			}
			assertTrue(new CCModeSettings().equals(CCModeStore.loadMode(false)));
		} finally {
			AppState.mainComponent = null;
			SwingUtilities.invokeAndWait(owner::dispose);
			dat.delete();
			if (before != null) {
				Files.write(dat.toPath(), before);
			}
		}
	}
}
