package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import aten.Macro.MacroRecord;

class MacroManagerTest {

	@Test
	@Timeout(30)
	void hotkeyPatternsTriggerPlaybackOfUserMacro() throws Exception {
		MacroManager macros = new MacroManager();
		macros.initDefaultMacros();
		MacroRecord login = new MacroRecord("Login");
		login.keys = keys(key(KeyEvent.VK_F9, 1, 32769, 0), key(KeyEvent.VK_F9, 1, 32770, 0));
		login.data = keys(key(KeyEvent.VK_A, 1, 32769, 0), key(KeyEvent.VK_A, 1, 32770, 200), key(KeyEvent.VK_B, 1, 32769, 200),
				key(KeyEvent.VK_B, 1, 32770, 0));
		login.mode = 1;
		macros.getUserMacros().add(login);
		macros.rebuildEvents();

		List<Integer> flags = new ArrayList<>();
		for (Object e : macros.getEncodedEvents()) {
			flags.add(((EncodedMacro) e).flags);
		}
		assertEquals(Arrays.asList(0x80000000, 0x80000007, 0x40000000), flags);
		assertArrayEquals(new byte[] {3, 0x74, 0x42, (byte) 0xF0, 0x42}, ((EncodedMacro) macros.getEncodedEvents().get(2)).sequence);

		KeyHandler[] keys = new KeyHandler[1];
		ApplicationFrame frame = new ApplicationFrame(new ClientSession(VirtualMediaTest.product(new ArrayList<>()), null, 9431)) {
			@Override
			public KeyHandler getKeyHandler() {
				return keys[0];
			}
		};
		keys[0] = new KeyHandler(frame, false);
		List<KeyEvent> played = new CopyOnWriteArrayList<>();
		keys[0].getSoftkeyFrame().softkeyPanel.setKeyHandler(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				played.add(e);
			}

			public void keyReleased(KeyEvent e) {
				played.add(e);
			}
		});
		macros.setHost(frame);
		try {
			macros.triggerAction(2);
			assertEquals(-1, macros.playMacro(frame, 0, 0));
			while (played.size() < 4) {
				Thread.sleep(20);
			}
			List<String> seen = new ArrayList<>();
			for (KeyEvent e : played) {
				seen.add(e.getID() + ":" + e.getKeyCode());
			}
			assertEquals(Arrays.asList("401:65", "402:65", "401:66", "402:66"), seen);
			assertTrue(played.get(2).getWhen() - played.get(0).getWhen() >= 390);
		} finally {
			keys[0].getSoftkeyFrame().dispose();
			frame.dispose();
		}
	}

	@Test
	void keyListsEncodeDecodeImportAndPersist() throws Exception {
		MacroManager macros = new MacroManager();
		Vector keys = keys(key(KeyEvent.VK_CONTROL, 2, 32769, 0), key(KeyEvent.VK_A, 1, 32769, 0), key(KeyEvent.VK_A, 1, 32770, 0),
				key(KeyEvent.VK_CONTROL, 2, 32770, 0), key(KeyEvent.VK_WINDOWS, 3, 32769, 0), key(KeyEvent.VK_WINDOWS, 3, 32770, 0));
		Vector withUnmapped = new Vector(keys);
		withUnmapped.add(key(KeyEvent.VK_HELP, 1, 32769, 0));
		byte[] buf = new byte[64];
		try {
			MacroManager.configure(true, null);
			assertEquals(24, macros.fillKeyBuffer(withUnmapped, buf, 0));
			assertEquals(0x80E0, DialogUtil.readInt(buf, 12));
			Vector back = new Vector();
			MacroManager.decodeKeys(back, buf, 0, 24);
			assertEquals(text(keys), text(back));

			MacroManager.configure(false, KeyMapTables.getInstance());
			assertEquals(9, macros.fillKeyBuffer(withUnmapped, buf, 0));
			back.clear();
			MacroManager.decodeKeys(back, buf, 0, 9);
			assertEquals(text(keys), text(back));
		} finally {
			MacroManager.configure(false, null);
		}

		ByteBuffer sys = ByteBuffer.allocate(39).putInt(3).putInt(4).put("Boot".getBytes()).putInt(8).putInt(0x04).putInt(0x8004);
		sys.putInt(3).put("Del".getBytes()).putInt(4).putInt(0x4C);
		macros.parseImportedMacros(sys.array(), 0, 39);
		assertEquals(2, macros.getImportedMacros().size());
		MacroRecord boot = (MacroRecord) macros.getImportedMacros().get(0);
		MacroRecord del = (MacroRecord) macros.getImportedMacros().get(1);
		assertEquals(Arrays.asList("Boot", 1, "Del", 2), Arrays.asList(boot.getName(), boot.getCount(), del.getName(), del.getCount()));
		assertEquals(text(keys(key(KeyEvent.VK_A, 1, 32769, 0), key(KeyEvent.VK_A, 1, 32770, 0))), text(boot.getData()));
		assertEquals(text(keys(key(KeyEvent.VK_DELETE, 1, 32769, 0))), text(del.getData()));

		macros.initDefaultMacros();
		MacroRecord mine = new MacroRecord("Mine");
		mine.data = keys;
		macros.getUserMacros().add(mine);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(file);
		assertTrue(macros.writeMacros(out));
		out.close();
		MacroManager loaded = new MacroManager();
		assertTrue(loaded.readMacros(new ObjectInputStream(new ByteArrayInputStream(file.toByteArray()))));
		assertEquals("Exit Remote Location", ((MacroRecord) loaded.getMacros().get(0)).getName());
		assertEquals(MacroManager.formatKeyNames(((MacroRecord) macros.getMacros().get(4)).keys),
				MacroManager.formatKeyNames(((MacroRecord) loaded.getMacros().get(4)).keys));
		assertEquals(text(keys), text(((MacroRecord) loaded.getUserMacros().get(0)).getData()));
	}

	private static KeyEventRecord key(int code, int location, int kind, int delay) {
		KeyEventRecord k = new KeyEventRecord();
		k.keyCode = code;
		k.keyLocation = location;
		k.kind = kind;
		k.delay = delay;
		return k;
	}

	private static Vector keys(KeyEventRecord... k) {
		return new Vector(Arrays.asList(k));
	}

	private static String text(List<?> keys) {
		String s = "";
		for (Object o : keys) {
			KeyEventRecord k = (KeyEventRecord) o;
			s += k.keyCode + "/" + k.keyLocation + "/" + k.kind + " ";
		}
		return s;
	}
}
