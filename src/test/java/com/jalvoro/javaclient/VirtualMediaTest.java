package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class VirtualMediaTest {

	@TempDir
	File dir;

	@Test
	@Timeout(60)
	void mountChecksTheListThenHandsItToTheProduct() throws Exception {
		File iso = new File(dir, "cd.iso");
		Files.write(iso.toPath(), new byte[4096]);
		File share = new File(dir, "share");
		new File(share, "sub").mkdirs();
		List<Object[]> calls = new CopyOnWriteArrayList<>();
		ApplicationFrame frame = frame(9411, product(calls, 1, 0));
		ClipboardData info = new ClipboardData();
		info.accessMode = 2;
		frame.setDeviceInfo(info);
		VirtualMediaDialog dialog = new VirtualMediaDialog(frame, false);
		JTable table = find(dialog, JTable.class);
		try {
			click(dialog, MountListener.class);
			choose(dialog, "ISO", iso);
			choose(dialog, "Folder", share);
			choose(dialog, "Folder", new File(share, "sub"));
			assertEquals("ISO File", table.getValueAt(0, 1));
			assertFalse(table.isCellEditable(0, 0));
			assertTrue(table.isCellEditable(1, 0) && table.isCellEditable(2, 0));
			table.setValueAt(true, 1, 0);
			table.setValueAt(true, 2, 0);
			assertEquals("Driver or path duplicate!", message(() -> click(dialog, MountListener.class)));
			table.setRowSelectionInterval(2, 2);
			click(dialog, RemoveListener.class);
			table.setRowSelectionInterval(1, 1);
			click(dialog, UpArrowListener.class);
			iso.delete();
			assertEquals("Can't open the image file.", message(() -> click(dialog, MountListener.class)));
			assertTrue(calls.isEmpty());

			Files.write(iso.toPath(), new byte[4096]);
			assertEquals("Virtual device is in use.", message(() -> click(dialog, MountListener.class)));
			assertTrue(dialog.isDisplayable());
			click(dialog, MountListener.class);
			assertFalse(dialog.isDisplayable());
			assertTrue(VMManager.getInstance().isActive());
			assertEquals(2, calls.size());
			assertEquals(1, calls.get(1)[1]);
			VMDataStruct ds = (VMDataStruct) calls.get(1)[2];
			VMData first = (VMData) ds.vmlist.get(0);
			VMData second = (VMData) ds.vmlist.get(1);
			assertEquals(Arrays.asList(1, share.getPath(), 1, 0), Arrays.asList(first.type, first.path, first.mode, first.fileid));
			assertEquals(Arrays.asList(0, iso.getPath(), 0, 1), Arrays.asList(second.type, second.path, second.mode, second.fileid));

			VMManager.getInstance().close();
			assertFalse(VMManager.getInstance().isActive());
			assertEquals(Arrays.asList("handleData", 2, null), Arrays.asList(calls.get(2)));
		} finally {
			dialog.dispose();
			frame.dispose();
		}
	}

	@Test
	@Timeout(60)
	void servesSectorReadsAndWritesFromImagesAndFolders() throws Exception {
		byte[] iso = pattern(3 * 2048, 1);
		byte[] bin = pattern(2 * 2352, 2);
		for (int at = 0; at < bin.length; at += 2352) {
			System.arraycopy(new byte[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0}, 0, bin, at, 12);
			bin[at + 15] = 1;
		}
		File share = new File(dir, "share");
		share.mkdir();
		Files.write(new File(share, "readme.txt").toPath(), "virtual media folder check".getBytes());
		FileTable table = new FileTable();
		VMBean bean = VMBean.getInstance();
		bean.setFileSystem(table);
		VMData[] media = {media(0, write("a.iso", iso)), media(0, write("b.bin", bin)), media(0, write("c.img", new byte[4 * 512])), media(1, share.getPath())};
		for (int i = 0; i < media.length; i++) {
			media[i].fileid = i;
			assertEquals(0, bean.createVM(media[i]));
		}
		assertEquals(Arrays.asList(2048, 3, 2048, 2, 512, 4, 512, 4193750), Arrays.asList(media[0].bps, media[0].sector_count,
				media[1].bps, media[1].sector_count, media[2].bps, media[2].sector_count, media[3].bps, media[3].sector_count));

		VMManager vm = VMManager.getInstance();
		assertArrayEquals(Arrays.copyOfRange(iso, 2048, 6144), read(vm, table, 0, 1, 2));
		assertArrayEquals(Arrays.copyOfRange(bin, 2352 + 16, 2352 + 16 + 2048), read(vm, table, 1, 1, 1));

		VMDataStruct ds = struct(table, 2, 1, 2);
		vm.send(4, ds);
		byte[] data = pattern(1024, 9);
		for (int off = 0; off < 1024; off += 512) {
			ds.buf = data;
			ds.startpos = off;
			ds.len = 512;
			vm.send(5, ds);
		}
		assertArrayEquals(data, read(vm, table, 2, 1, 2));
		assertArrayEquals(data, Arrays.copyOfRange(Files.readAllBytes(new File(dir, "c.img").toPath()), 512, 1536));
		ds = struct(table, 0, 0, 1);
		vm.send(4, ds);
		ds.buf = data;
		ds.len = 512;
		vm.send(5, ds);
		assertArrayEquals(Arrays.copyOf(iso, 2048), read(vm, table, 0, 0, 1));

		byte[] boot = read(vm, table, 3, 0, 1);
		assertEquals(0x55, boot[510] & 0xFF);
		assertEquals(0xAA, boot[511] & 0xFF);
		String text = "";
		for (int sector = 0; sector < 32768 && !text.contains("virtual media folder check"); sector += 128) {
			text = new String(read(vm, table, 3, sector, 128), "ISO-8859-1");
		}
		assertTrue(text.contains("virtual media folder check"));
		File image = table.getDisk(3).tempImage;
		table.close(null);
		assertNull(table.getDisk(0));
		assertFalse(image.exists());
		bean.setFileSystem(null);
	}

	private String write(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	private static VMData media(int type, String path) {
		VMData vmd = new VMData();
		vmd.type = type;
		vmd.path = path;
		return vmd;
	}

	private static byte[] pattern(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i * 7 + i / 512 + seed);
		}
		return b;
	}

	private static VMDataStruct struct(FileTable table, int disk, int sector, int count) {
		VMDataStruct ds = new VMDataStruct();
		ds.netfilesys2 = table;
		ds.did = disk;
		ds.sector_id = sector;
		ds.sector_count = count;
		return ds;
	}

	private static byte[] read(VMManager vm, FileTable table, int disk, int sector, int count) {
		VMDataStruct r = vm.send(3, struct(table, disk, sector, count));
		return Arrays.copyOfRange(r.buf, r.startpos, r.startpos + r.len);
	}

	/** A device product that records each call as {name, args...}; handleData answers the replies in turn. */
	static Product product(List<Object[]> calls, int... replies) {
		int[] next = {0};
		return (Product) Proxy.newProxyInstance(Product.class.getClassLoader(), new Class<?>[] {Product.class}, (p, m, a) -> {
			Object[] call = new Object[a == null ? 1 : a.length + 1];
			call[0] = m.getName();
			if (a != null) {
				System.arraycopy(a, 0, call, 1, a.length);
			}
			calls.add(call);
			if (m.getReturnType() == boolean.class) {
				return true;
			}
			return m.getReturnType() == int.class ? (Object) (m.getName().equals("handleData") && next[0] < replies.length ? replies[next[0]++] : 0) : null;
		});
	}

	/** A viewer window of session id that talks to product. */
	static ApplicationFrame frame(int id, Product product) {
		ApplicationFrame frame = new ApplicationFrame(new ClientSession(product, null, id));
		frame.handler = product;
		frame.settings = ApplicationRegistry.forSession(id).getSettings();
		return frame;
	}

	static void click(Container c, Class<?> listener) {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (b.getActionListeners().length > 0 && listener.isInstance(b.getActionListeners()[0])) {
				onEdt(b::doClick);
				return;
			}
		}
		throw new AssertionError(listener.getSimpleName());
	}

	/** Runs action, which opens a message box, and returns the message after closing the box. */
	static String message(Runnable action) throws Exception {
		JDialog box = modal(action);
		String text = String.valueOf(find(box, JOptionPane.class).getMessage());
		onEdt(box::dispose);
		return text;
	}

	private static void choose(VirtualMediaDialog dialog, String command, File file) throws Exception {
		JFileChooser chooser = find(modal(() -> dialog.actionPerformed(new ActionEvent(dialog, 0, command))), JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		onEdt(() -> { });
	}

	private static JDialog modal(Runnable action) throws Exception {
		SwingUtilities.invokeLater(action);
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no modal window");
	}

	static void onEdt(Runnable r) {
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static <T> T find(Container c, Class<T> type) {
		return all(c, type).get(0);
	}

	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new CopyOnWriteArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}
}
