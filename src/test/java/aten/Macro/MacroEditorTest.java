package aten.Macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aten.AppState;
import aten.ViewerHostTest;
import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession;
import aten.component.FrameManager;

import com.jalvoro.javaclient.EncodedMacro;
import com.jalvoro.javaclient.KeyEventRecord;
import com.jalvoro.javaclient.MacroManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Supplier;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class MacroEditorTest {

	Vector userMacros;
	MacroModFrame editor;

	@BeforeEach
	void oneDeviceAndAMainWindow() throws Exception {
		devices().put("device", null);
		AppState.deviceType = 0;
		JFrame owner = new JFrame();
		owner.setBounds(0, 0, 1000, 700);
		AppState.mainComponent = owner.getContentPane();
		MacroStore.initialize();
		editor = MacroModFrame.getInstance(0);
		editor.reloadLists();
		userMacros = MacroManager.getInstance().getUserMacros();
		SwingUtilities.invokeAndWait(() -> {
			editor.setVisible(true);
			editor.hotkeysRadio.doClick();
			editor.userMacrosRadio.doClick();
		});
	}

	@AfterEach
	void closeAll() throws Exception {
		devices().remove("device");
		AppState.mainComponent = null;
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	@Test
	@Timeout(30)
	void recordedMacroExportsToMcrAndImportsBack(@TempDir File dir) throws Exception {
		JFrame owner = (JFrame) SwingUtilities.getRoot(AppState.mainComponent);
		SwingUtilities.invokeAndWait(() -> {
			editor.recordButton.doClick();
			KeyEvent press = new KeyEvent(owner, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED,
					KeyEvent.KEY_LOCATION_STANDARD);
			editor.keyListener.keyPressed(press);
			editor.keyListener.keyPressed(press);
			editor.keyListener.keyReleased(new KeyEvent(owner, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F5,
					KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
			editor.recorderWindow.doneButton.doClick();
		});
		MacroRecord recorded = (MacroRecord) userMacros.lastElement();
		assertEquals("F5", recorded.getDataString());
		assertEquals(2, recorded.getData().size());
		assertEquals(32770, ((KeyEventRecord) recorded.getData().get(1)).kind);

		choose(editor.exportButton::doClick, new File(dir, "keys"));
		assertTrue(new File(dir, "keys.mcr").length() > 12);
		SwingUtilities.invokeAndWait(() -> {
			editor.macroTable.setRowSelectionInterval(userMacros.size() - 1, userMacros.size() - 1);
			editor.deleteButton.doClick();
		});
		assertTrue(!userMacros.contains(recorded));
		// exporting the emptied list to the same name asks first, and No keeps the file
		choose(editor.exportButton::doClick, new File(dir, "keys"));
		JOptionPane replace = waitFor(() -> window(JOptionPane.class));
		SwingUtilities.invokeAndWait(() -> replace.setValue("No"));

		choose(editor.importButton::doClick, new File(dir, "keys.mcr"));
		MacroSaveDialog importer = (MacroSaveDialog) waitFor(() -> window(MacroSaveDialog.class));
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(recorded.name, importer.model.getValueAt(0, 2));
			importer.model.setValueAt(Boolean.TRUE, 0, 1);
			importer.okButton.doClick();
		});
		MacroRecord imported = (MacroRecord) userMacros.lastElement();
		assertEquals(recorded.name, imported.name);
		assertEquals("F5", imported.getDataString());
		for (int i = 0; i < 2; i++) {
			KeyEventRecord a = (KeyEventRecord) recorded.getData().get(i);
			KeyEventRecord b = (KeyEventRecord) imported.getData().get(i);
			assertTrue(a.isSameAs(b) && a.delay == b.delay);
		}
	}

	@Test
	void editMovesKeysOnlyWhileReleasesFollowPressesAndCancelRestores() throws Exception {
		MacroRecord macro = new MacroRecord("Edited");
		for (int code : new int[] { KeyEvent.VK_F5, -KeyEvent.VK_F5, KeyEvent.VK_F6, -KeyEvent.VK_F6 }) {
			KeyEventRecord k = new KeyEventRecord();
			k.keyCode = Math.abs(code);
			k.keyLocation = KeyEvent.KEY_LOCATION_STANDARD;
			k.kind = code > 0 ? 32769 : 32770;
			macro.getData().add(k);
		}
		userMacros.add(macro);
		Vector keys = new Vector(macro.getData());
		SwingUtilities.invokeAndWait(() -> {
			editor.tableModel.fireTableDataChanged();
			editor.macroTable.setRowSelectionInterval(userMacros.size() - 1, userMacros.size() - 1);
			editor.editButton.doClick();
			editor.macroTable.setRowSelectionInterval(1, 1);
			editor.moveUpButton.doClick();
			assertEquals(keys, macro.getData());
			editor.macroTable.setRowSelectionInterval(2, 2);
			editor.moveUpButton.doClick();
			assertEquals(List.of(keys.get(0), keys.get(2), keys.get(1), keys.get(3)), macro.getData());
			editor.cancelButton.doClick();
		});
		assertEquals(keys, macro.getData());
		assertEquals(editor.tableModel, editor.macroTable.getModel());
		SwingUtilities.invokeAndWait(() -> {
			userMacros.remove(macro);
			editor.tableModel.fireTableDataChanged();
		});
	}

	/** A user list from the server (reply 0x8C, relay 0x0D) in a new order: m1's hot key still plays m1. */
	@Test
	void hotKeysFollowTheUserListFromTheServer() throws Exception {
		MacroRecord m1 = new MacroRecord("m1");
		for (int kind : new int[] { 32769, 32770 }) {
			KeyEventRecord k = new KeyEventRecord();
			k.keyCode = KeyEvent.VK_F9;
			k.keyLocation = KeyEvent.KEY_LOCATION_STANDARD;
			k.kind = kind;
			m1.getKeys().add(k);
		}
		userMacros.add(m1);
		MacroManager.getInstance().rebuildEvents();
		MacroStep list = new MacroStep();
		list.type = 3;
		list.flag = 1;
		list.chunks = new Vector();
		for (MacroRecord m : new MacroRecord[] { new MacroRecord("m2"), m1 }) {
			MacroRecordV2 record = new MacroRecordV2();
			record.setMacro(m);
			list.chunks.add(record);
		}
		try {
			SwingUtilities.invokeAndWait(() -> editor.applyMacroRequest(list));
			EncodedMacro hotKey = (EncodedMacro) MacroManager.getInstance().getEncodedEvents().lastElement();
			assertEquals("m1", ((MacroRecord) userMacros.get(hotKey.flags & 0xFFFFFF)).name);
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				userMacros.clear();
				editor.refreshTable();
			});
		}
	}

	/** System Macros on an agent with no session on device index 0 (its port is on another device) shows the server's list. */
	@Test
	void systemMacrosShowTheServersListWithoutASessionOnTheFirstDevice() throws Exception {
		Field agentField = AgentClient.class.getDeclaredField("instance");
		agentField.setAccessible(true);
		Object agentBefore = agentField.get(null);
		Field sessionsField = DeviceSession.class.getDeclaredField("sessionsById");
		sessionsField.setAccessible(true);
		Map sessions = (Map) sessionsField.get(null);
		Object firstDevice = sessions.remove(0);
		try {
			CC2000Agent.frameManager = new FrameManager(0);
			AgentClient agent = AgentClient.getInstance("127.0.0.1#" + ViewerHostTest.closedPort() + "#1#alice#2#0000000000000C01");
			agent.handleMacroList(new byte[3], 0, 3);
			MacroRecord system = new MacroRecord("sys1");
			system.type = (byte) editor.getRecordState();
			MacroRecordV1 record = new MacroRecordV1();
			record.setMacro(system);
			agent.getMacroList().add(record);
			// the radio as a KVM session's start leaves it
			SwingUtilities.invokeAndWait(() -> {
				editor.updateSystemMacrosRadio();
				editor.systemMacrosRadio.doClick();
			});
			assertEquals(1, editor.macroTable.getRowCount());
		} finally {
			agentField.set(null, agentBefore);
			if (firstDevice != null) {
				sessions.put(0, firstDevice);
			}
		}
	}

	/** One known device, as the agent has after the server's port list. */
	static Map devices() throws Exception {
		Field f = DeviceClientManager.class.getDeclaredField("devicesById");
		f.setAccessible(true);
		return (Map) f.get(null);
	}

	static void choose(Runnable open, File file) throws Exception {
		SwingUtilities.invokeLater(open);
		JFileChooser chooser = waitFor(() -> window(JFileChooser.class));
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(Arrays.stream(chooser.getChoosableFileFilters())
					.anyMatch(f -> f.accept(new File("a.mcr")) && !f.accept(new File("a.txt"))));
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> { });
	}

	static <T> T waitFor(Supplier<T> found) throws Exception {
		for (int i = 0; i < 100 && found.get() == null; i++) {
			Thread.sleep(50);
		}
		return found.get();
	}

	static <T> T window(Class<T> type) {
		for (Window w : Window.getWindows()) {
			Component c = w.isShowing() ? find(w, type) : null;
			if (c != null) {
				return type.cast(c);
			}
		}
		return null;
	}

	static Component find(Container c, Class<?> type) {
		if (type.isInstance(c)) {
			return c;
		}
		for (Component child : c.getComponents()) {
			Component found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
