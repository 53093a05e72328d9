package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import aten.OSDToolBar.ToolBarDialog;

import aten.AppState;
import aten.ByteUtil;
import aten.VideoWallController;
import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.AgentConnectionTest;
import aten.CC2000Agent.AgentDevicePort;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.CC2000Connection;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceConnector;
import aten.CC2000Agent.DeviceSession;
import aten.CC2000Agent.DeviceSession2;
import aten.CC2000Agent.PortBinding;
import aten.CC2000Agent.bytes.ByteKey;
import aten.client.ErrorReporter;
import aten.client.PortMenu;
import aten.component.FrameManager;
import aten.component.PanelManager;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ViewerSessionTest {

	@Test
	void connectOpensWindowAndFollowsDeviceResolution() throws Exception {
		FakeProduct product = new FakeProduct(1024, 768);
		ClientSession session = FakeProduct.connect(9301, 12, product);
		ApplicationFrame window = session.getWindow();
		try {
			assertSame(session, product.screen);
			assertSame(window, product.frame);
			assertTrue(window.isVisible());
			assertTrue(product.sent.contains("video null"), "video started");
			assertEquals("1024x768", window.getToolbar().statusText);
			assertEquals(new Dimension(1024, 768), window.getDisplayConfig().getSourceSize());

			// 80x24 is the device's text mode: the terminal screen takes the video's place
			SwingUtilities.invokeAndWait(() -> session.setSession(0, geometry(80, 24)));
			TerminalScreen menu = LayerManager.getInstance(9301).getMenuLayer();
			menu.blinkTimer.stop();
			assertSame(menu.getScreenImage(), window.getImageSource().getImage());
			assertEquals(new Dimension(640, 481), window.getDisplayConfig().getSourceSize());
			assertEquals("80x24", window.getToolbar().statusText);

			// no signal brings the video image back and keeps the last known size
			SwingUtilities.invokeAndWait(() -> session.setSession(0, geometry(0, 0)));
			assertEquals("No Signal", window.getToolbar().statusText);
			assertNotSame(menu.getScreenImage(), window.getImageSource().getImage());
			assertEquals(new Dimension(640, 481), window.getDisplayConfig().getSourceSize());
		} finally {
			FakeProduct.close(session);
		}
	}

	@Test
	void deviceInfoBeforeTheWindowShowsOnAViewerOpenedFromTheEventThread() throws Exception {
		// a viewer the port menu opens connects on the event thread, and a KN device sends its
		// feature map at login, before connect shows the window
		FakeProduct product = new FakeProduct(1024, 768) {
			public boolean handleEvent(CommandChannel c) {
				DataFrame features = new DataFrame();
				features.payload = new ClipboardData();
				screen.sendRegion(0, 1, features);
				return true;
			}
		};
		ClientSession session = FakeProduct.connect(9309, 12, product);
		try {
			assertTrue(session.getWindow().isVisible());
		} finally {
			FakeProduct.close(session);
		}
	}

	@Test
	void canvasMouseAndKeysReachTheProduct() throws Exception {
		FakeProduct product = new FakeProduct(1024, 768);
		ClientSession session = FakeProduct.connect(9302, 12, product);
		ApplicationFrame window = session.getWindow();
		try {
			CanvasPanel canvas = window.getCanvas();
			int[] size = new int[2];
			SwingUtilities.invokeAndWait(() -> {
				size[0] = canvas.getWidth();
				size[1] = canvas.getHeight();
				move(canvas, size[0] / 2, size[1] / 4);
			});
			// absolute mode: canvas pixels are scaled to source pixels
			MouseEvent e = product.mouse.get(product.mouse.size() - 1);
			assertEquals(size[0] / 2 * 1024 / size[0], e.getX());
			assertEquals(size[1] / 4 * 768 / size[1], e.getY());
			assertEquals(0, product.mouseFlags);

			// a hidden local cursor with manual sync sends relative motion
			SwingUtilities.invokeAndWait(() -> {
				window.getToolbar().handleAction(new ActionEvent(window, 0, "ManualMS"));
				window.getToolbar().handleAction(new ActionEvent(window, 0, "cursor3"));
				move(canvas, size[0] / 2, size[1] / 2);
				move(canvas, size[0] / 2 + 30, size[1] / 2 - 20);
			});
			assertTrue(product.sent.contains("cmd1=2"), product.sent.toString());
			e = product.mouse.get(product.mouse.size() - 1);
			assertEquals(30 * 1024 / size[0], e.getX());
			assertEquals(-20 * 768 / size[1], e.getY());
			assertEquals(1, product.mouseFlags);

			// keys go out on the window's timer; a local Ctrl+Alt+Del is swallowed and Alt+F4
			// stops the session under shortcut bit 0x80
			SwingUtilities.invokeAndWait(() -> {
				window.keyPressed(key(window, 0, KeyEvent.VK_A));
				window.keyPressed(key(window, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK, KeyEvent.VK_DELETE));
				window.keyReleased(new KeyEvent(window, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
				window.keyPressed(key(window, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_F4));
			});
			Thread.sleep(500);
			assertEquals("[key401=65, key402=65]", keys(product).toString());
			assertTrue(product.sent.contains("stop"));
		} finally {
			FakeProduct.close(session);
		}
	}

	@Test
	void toolbarCommandsReachProductAndWindow(@TempDir Path dir) throws Exception {
		FakeProduct product = new FakeProduct(1024, 768);
		ClientSession session = FakeProduct.connect(9303, 12, product);
		ApplicationFrame window = session.getWindow();
		String home = System.getProperty("user.home");
		try {
			SwingUtilities.invokeAndWait(() -> {
				button(window, "Sound").doClick();
				button(window, "CADCmd").doClick();
				window.getToolbar().handleAction(new ActionEvent(window, 0, "Zoom50"));
			});
			assertTrue(product.sent.contains("cmd6=1"), "sound off: " + product.sent);
			Thread.sleep(500);
			assertTrue(keys(product).contains("key2=17920"), "Ctrl+Alt+Del sent as one key");
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(512, window.getWidth() - window.getInsets().left - window.getInsets().right);
			assertEquals(384, window.getHeight() - window.getInsets().top - window.getInsets().bottom);
			java.awt.Rectangle windowed = window.getBounds();

			// 1:1 shows the picture whole with scroll bars; turned off, the picture fits the view again
			SwingUtilities.invokeAndWait(() -> window.getToolbar().handleAction(new ActionEvent(window, 0, "Zoomfix")));
			assertEquals(new Dimension(1024, 768), window.getCanvas().getSize());
			SwingUtilities.invokeAndWait(() -> window.getToolbar().handleAction(new ActionEvent(window, 0, "Zoomfix")));
			assertEquals(new Dimension(512, 384), window.getCanvas().getSize());

			// Screen Mode toggles an undecorated full-screen frame and back to the old bounds
			SwingUtilities.invokeAndWait(() -> button(window, "scale").doClick());
			assertTrue(window.isFullscreen());
			assertEquals(DialogUtil.getScreenSize(), window.getSize());
			assertEquals(null, window.getMaximizedBounds(), "a window manager keeps the window within this");
			SwingUtilities.invokeAndWait(() -> button(window, "scale").doClick());
			assertFalse(window.isFullscreen());
			assertEquals(windowed, window.getBounds());

			// Auto-Sync shows its dialog while the device syncs; the window's timer closes it
			long start = System.currentTimeMillis();
			SwingUtilities.invokeLater(() -> button(window, "AUTO_SYNC").doClick());
			Thread.sleep(500);
			assertTrue(showing(AutoSyncDialog.class));
			while (showing(AutoSyncDialog.class) && System.currentTimeMillis() - start < 8000) {
				Thread.sleep(100);
			}
			assertFalse(showing(AutoSyncDialog.class));
			assertTrue(System.currentTimeMillis() - start >= 4000);

			// Macro opens the macro editor over this window
			SwingUtilities.invokeAndWait(() -> button(window, "Macro").doClick());
			javax.swing.JDialog macros = null;
			for (java.awt.Window w : window.getOwnedWindows()) {
				if (w.isShowing() && w instanceof javax.swing.JDialog && "Macros".equals(((javax.swing.JDialog) w).getTitle())) {
					macros = (javax.swing.JDialog) w;
				}
			}
			assertTrue(macros != null, "macro editor open");
			macros.dispose();

			// the snapshot is the source-size part of the frame, named by the device
			Graphics g = window.getImageSource().getImage().getGraphics();
			g.setColor(Color.red);
			g.fillRect(0, 0, 1920, 1200);
			System.setProperty("user.home", dir.toString());
			product.snapshotName = "port7";
			SwingUtilities.invokeAndWait(() -> button(window, "Snapshot").doClick());
			BufferedImage shot = ImageIO.read(new File(dir.toFile(), "port7.jpg"));
			assertEquals(1024, shot.getWidth());
			assertEquals(768, shot.getHeight());
			assertTrue(new Color(shot.getRGB(500, 400)).getRed() > 200);
		} finally {
			System.setProperty("user.home", home);
			FakeProduct.close(session);
		}
	}

	@Test
	void portChangesTitleTheirOwnWindowAndNextReachesABladePort() throws Exception {
		CC2000Agent.frameManager = new FrameManager(0);
		ClientSession session = FakeProduct.connect(9305, 12, new FakeProduct(1024, 768));
		AgentDevicePort port = new AgentDevicePort();
		port.deviceName = "Rack-C";
		port.portName = "cn-01";
		port.dongleId[15] = 'C';
		PortBinding entry = new PortBinding(port, null);
		DeviceSession2 device = new DeviceSession2(port.dongleId, 0, 9305);
		entry.setSession(device);
		device.addBinding(entry);
		Field connected = DeviceConnector.class.getDeclaredField("session");
		connected.setAccessible(true);
		connected.set(device.getConnector(), session);
		DeviceClientManager.getInstance().portsById.put(new ByteKey(port.dongleId), entry);
		// the agent opened no viewer for the first device
		Field byIndex = DeviceSession.class.getDeclaredField("sessionsById");
		byIndex.setAccessible(true);
		Object first = ((Map) byIndex.get(null)).remove(0);
		Vector ports = DeviceClientManager.getInstance().getPortList();
		Field clientList = DeviceClientManager.class.getDeclaredField("clients");
		clientList.setAccessible(true);
		Vector clients = (Vector) clientList.get(DeviceClientManager.getInstance());
		Field handle = DeviceClientManager.class.getDeclaredField("activeHandle");
		handle.setAccessible(true);
		Field active = DeviceClientManager.class.getDeclaredField("activeClientIndex");
		active.setAccessible(true);
		try {
			DeviceSession client = new DeviceSession(1, entry, "CC2K4140R1Client", 9305, "1-00-x-c-none-e-0");
			DeviceClientManager.getInstance().setCredentials(null, null);
			SwingUtilities.invokeAndWait(() -> client.changePort(entry));
			assertTrue(session.getWindow().hostWindow.getTitle().endsWith(" --- Rack-C \\ cn-01"));
			// the session id the viewer reports back is the id the port list and the agent key ports by
			byte[] sid = new byte[16];
			VideoWallController.getInstance().getSessionInfo(sid, new byte[8]);
			assertSame(entry, DeviceClientManager.getInstance().portsById.get(new ByteKey(sid)));

			// Next port reaches a blade port of the same device on this viewer
			PortBinding bladeEntry = bladePort(device, "Rack-C", "cn-blade", 'D');
			AgentDevicePort blade = bladeEntry.getPort();
			ports.addAll(List.of(entry, bladeEntry));
			clients.add(client);
			handle.set(null, VideoWallController.getInstance());
			active.set(null, 9305);
			PortMenu menu = new PortMenu(new Vector(List.of(port, blade)), 9305);
			menu.buildMenu();
			SwingUtilities.invokeAndWait(() -> menu.selectPortByOffset(ports.indexOf(entry), 1));
			assertTrue(session.getWindow().hostWindow.getTitle().endsWith(" --- Rack-C \\ cn-blade"));
			// the Port List shows the current port's item disabled
			assertEquals("cn-01 true, cn-blade false", items(menu));
			SwingUtilities.invokeAndWait(() -> menu.selectPortByOffset(ports.indexOf(bladeEntry), -1));
			assertEquals("cn-01 false, cn-blade true", items(menu));

			// Previous reaches a blade port of another device: the agent starts a viewer for it
			PortBinding otherEntry = bladePort(device, "Rack-E", "e-blade", 'E');
			AgentDevicePort other = otherEntry.getPort();
			other.deviceId[0] = 'E';
			ports.add(0, otherEntry);
			PortMenu menu2 = new PortMenu(new Vector(List.of(port, blade, other)), 9305);
			menu2.buildMenu();
			Field agent = AgentClient.class.getDeclaredField("instance");
			agent.setAccessible(true);
			Object agentBefore = agent.get(null);
			agent.set(null, null);
			AgentClient.getInstance("127.0.0.1#" + aten.ViewerHostTest.closedPort() + "#1#alice#2#0000000000000C01");
			SwingUtilities.invokeAndWait(() -> menu2.selectPortByOffset(ports.indexOf(entry), -1));
			agent.set(null, agentBefore);
			assertTrue(clients.stream().anyMatch(c -> ((DeviceSession) c).getPort() == otherEntry), "a viewer for the blade port");
		} finally {
			List<String> racks = List.of("Rack-C", "Rack-E");
			ports.removeIf(b -> racks.contains(((PortBinding) b).getPort().deviceName));
			clients.removeIf(c -> ((DeviceSession) c).getDeviceIndex() == 9305 || racks.contains(((DeviceSession) c).getPort().getPort().deviceName));
			handle.set(null, null);
			active.set(null, -1);
			if (first != null) {
				((Map) byIndex.get(null)).put(0, first);
			}
			DeviceClientManager.getInstance().portsById.values().removeIf(b -> racks.contains(((PortBinding) b).getPort().deviceName));
			FakeProduct.close(session);
		}
	}

	@Test
	void statusBannerAndDeviceLayersOverTheVideo() throws Exception {
		ClientSession session = FakeProduct.connect(9304, 12, new FakeProduct(1024, 768));
		ApplicationFrame window = session.getWindow();
		LayerManager layers = LayerManager.getInstance(9304);
		try {
			String text = "User1 occupied KVM.";
			SwingUtilities.invokeAndWait(() -> layers.showStatus(text));
			TextBanner banner = null;
			for (java.awt.Component c : window.getVideoPanel().getComponents()) {
				if (c instanceof TextBanner) {
					banner = (TextBanner) c;
				}
			}
			assertTrue(banner.isVisible());
			assertEquals(2 + banner.getTextWidth(text) + 4, banner.getWidth());
			assertEquals(Color.blue.getRGB(), banner.getScreenImage().getRGB(1, 1));

			// a layer the device creates and activates receives the decoded frames
			BufferedImage video = session.captureFrame(0);
			int slot = layers.reverseIndex(1);
			layers.createLayer(slot, 0, 0, 40, 20);
			layers.setActiveLayer(slot);
			assertEquals(40, session.captureFrame(0).getWidth());
			layers.removeLayer(slot);
			assertSame(video, session.captureFrame(0));

			// the device's on-screen display takes the video's place: a navy panel, a line of text
			assertEquals(1, layers.handleRequest(nosd(1, 4, 0, 0, 0, 0, 1, 128)));
			assertEquals(2, layers.handleRequest(nosd(2, 1, 10, 10, 100, 40, 0, 0)));
			DeviceMessage line = nosd(3, 22, 10, 10, 100, 40, 20, 0);
			line.data = "OK".getBytes();
			assertEquals(3, layers.handleRequest(line));
			BufferedImage osd = window.getImageSource().getImage();
			assertSame(layers.getNosdLayer().getScreenImage(), osd);
			assertEquals(new Dimension(1024, 768), new Dimension(osd.getWidth(), osd.getHeight()));
			assertEquals(new Color(0, 0, 128).getRGB(), osd.getRGB(105, 45));
			assertTrue(lit(osd.getSubimage(10, 10, 100, 40), Color.white), "text drawn");
			assertEquals(-1, layers.handleRequest(nosd(4, 2, 0, 0, 0, 0, 0, 0)));
			assertSame(video, window.getImageSource().getImage());

			// overlay text from the device, white on navy, at 5 % / 90 % of the screen
			SwingUtilities.invokeAndWait(() -> layers.showOverlayText(0.05f, 0.9f, 15, 1, 0, "Hi"));
			TextBanner overlay = null;
			for (java.awt.Component c : window.getVideoPanel().getComponents()) {
				if (c instanceof TextBanner && "Hi".equals(((TextBanner) c).getText())) {
					overlay = (TextBanner) c;
				}
			}
			assertTrue(overlay.isVisible());
			assertTrue(lit(overlay.getScreenImage(), Color.white), "text drawn");

			Thread.sleep(3300);
			SwingUtilities.invokeAndWait(() -> { });
			assertFalse(banner.isDisplayed(), "banner hidden after 3 s");
		} finally {
			FakeProduct.close(session);
		}
	}

	@Test
	void toolbarDragsAndSnapsToTheBottomDock() throws Exception {
		ClientSession session = FakeProduct.connect(9305, 12, new FakeProduct(1024, 768));
		ApplicationFrame window = session.getWindow();
		ToolBarPanel toolbar = window.getToolbar();
		BoundsPanel outline = null;
		for (java.awt.Component c : window.getContentPane().getComponents()) {
			if (c instanceof BoundsPanel) {
				outline = (BoundsPanel) c;
			}
		}
		BoundsPanel snap = outline;
		try {
			SwingUtilities.invokeAndWait(() -> {
				int bottom = toolbar.getParent().getHeight();
				toolbar.dispatchEvent(mouse(toolbar, MouseEvent.MOUSE_PRESSED, 5, 5));
				toolbar.dispatchEvent(mouse(toolbar, MouseEvent.MOUSE_DRAGGED, 5, bottom));
				assertEquals(4, toolbar.getMode());
				assertTrue(snap.isVisible(), "outline of the bottom slot shown while dragging");
				assertEquals(toolbar.getParent().getHeight() - toolbar.getHeight(), snap.getY());
				toolbar.dispatchEvent(mouse(toolbar, MouseEvent.MOUSE_RELEASED, 5, 5));
			});
			assertEquals(2, toolbar.getMode());
			assertEquals((toolbar.getParent().getWidth() - toolbar.getWidth()) / 2, toolbar.getX());
			assertEquals(toolbar.getParent().getHeight() - toolbar.getHeight(), toolbar.getY());
			assertFalse(snap.isVisible());
		} finally {
			FakeProduct.close(session);
		}
		assertEquals(2, AppContext.forTarget(9305).getSettings().getMode(), "dock kept for the next session");
	}

	@Test
	void startArrayModeShowsTheGridInTheAgentWindow() throws Exception {
		CC2000Agent.frameManager = new FrameManager(0);
		ClientSession session = FakeProduct.connect(9308, 12, new FakeProduct(1024, 768));
		Field active = DeviceClientManager.class.getDeclaredField("activeClientIndex");
		Field viewer = DeviceConnector.class.getDeclaredField("session");
		active.setAccessible(true);
		viewer.setAccessible(true);
		// the agent's current viewer is this session
		active.set(null, 9308);
		viewer.set(DeviceSession2.findById(9308).getConnector(), session);
		try {
			SwingUtilities.invokeAndWait(() -> button(session.getWindow(), "TB_Array").doClick());
			assertTrue(PanelManager.getInstance(0).getGrid().isShowing(), "grid shown");
			assertFalse(CC2000Agent.frameManager.realTvFrame.isVisible(), "in the agent's grid window, not Real TV");
		} finally {
			active.set(null, -1);
			FakeProduct.close(session);
			SwingUtilities.invokeAndWait(() -> CC2000Agent.frameManager.disposeAll());
			// the grid's first layout turned the wall's capture on
			DeviceClientManager.getInstance().setViewMode(false);
		}
	}

	/** A device that ends the session with a message (a refused login) gets it shown before the exit. */
	@Test
	void deviceMessageShownWhenTheSessionEnds() throws Exception {
		FakeProduct product = new FakeProduct(1024, 768);
		ClientSession session = FakeProduct.connect(9306, 12, product);
		product.message = "Login failed.";
		SecurityManager manager = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) { }
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			CompletableFuture<Void> closing = CompletableFuture.runAsync(() -> session.setVideoMode(0));
			assertEquals("Login failed.", VirtualMediaTest.message(() -> { }));
			ExecutionException e = assertThrows(ExecutionException.class, () -> closing.get(5, TimeUnit.SECONDS));
			assertEquals("exit 0", e.getCause().getMessage());
		} finally {
			System.setSecurityManager(manager);
		}
	}

	/**
	 * A port the Port List opens connects on the event thread. When its device refuses the login,
	 * the device's reader closes the viewer window meanwhile; "Login failed." stays until OK.
	 */
	@Test
	void refusedLoginOnAPortSwitchStaysUntilOk() throws Exception {
		Thread[] reader = new Thread[1];
		FakeProduct product = new FakeProduct(1024, 768) {
			public boolean handleEvent(CommandChannel c) {
				message = "Login failed.";
				reader[0] = new Thread(() -> screen.setVideoMode(0));
				reader[0].start();
				DialogUtil.sleep(300);
				return false;
			}
		};
		SecurityManager manager = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) { }
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			CompletableFuture<Void> connecting = CompletableFuture.runAsync(() -> {
				try {
					FakeProduct.connect(9310, 12, product);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			while (!showing(JDialog.class)) {
				Thread.sleep(25);
			}
			Thread.sleep(500);
			assertFalse(connecting.isDone(), "the message is still up");
			assertEquals("Login failed.", VirtualMediaTest.message(() -> { }));
			assertThrows(ExecutionException.class, () -> connecting.get(5, TimeUnit.SECONDS));
		} finally {
			// the reader shows the message once more before its exit
			VirtualMediaTest.message(() -> { });
			reader[0].join(5000);
			System.setSecurityManager(manager);
		}
	}

	/** A geometry push (0x06) from the management server moves and resizes the active viewer. */
	@Test
	@Timeout(30)
	void serverGeometryMovesAndResizesTheActiveViewer(@TempDir Path dir) throws Exception {
		try (AgentOnPort agent = new AgentOnPort(dir, 9311)) {
			// uid, vid, 0, x 120, y 80, then width 600 and height 500
			agent.push(0x06, new byte[] { 0, 1, 0, 2, 0, 0, 120, 0, 80, 2, 0x58, 1, (byte) 0xf4 });
			java.awt.Window viewer = agent.session.getWindow().hostWindow;
			for (int i = 0; i < 100 && !viewer.getBounds().equals(new java.awt.Rectangle(120, 80, 600, 500)); i++) {
				Thread.sleep(50);
			}
			assertEquals(new java.awt.Rectangle(120, 80, 600, 500), viewer.getBounds());
		}
	}

	/**
	 * A slot the agent picks on a blade port goes to the server (0x0F), and a slot another user
	 * picks there, relayed by the server, shows a message when this user lacks it.
	 */
	@Test
	@Timeout(30)
	void bladeSlotPickedElsewhereThatThisUserLacksIsRefused(@TempDir Path dir) throws Exception {
		try (AgentOnPort agent = new AgentOnPort(dir, 9312)) {
			// Slot 1 picked from the Port List: the agent notes the slot, then changes the viewer's port
			new PortMenu(new Vector(List.of(agent.entry.getPort())), 9312).buildMenu();
			DeviceClientManager.getInstance().setCredentials("151,111", "1");
			SwingUtilities.invokeAndWait(() -> agent.client.changePort(agent.entry));
			byte[] slot = agent.next(0x0F);
			assertEquals(1, slot[29]);
			assertArrayEquals(agent.entry.getPort().dongleId, Arrays.copyOfRange(slot, 13, 29));

			agent.push(0x0F, Arrays.copyOf(ByteUtil.concat(ByteUtil.concat(new byte[13], agent.entry.getPort().dongleId), new byte[] { 3 }), 30));
			JLabel status = VirtualMediaTest.find((java.awt.Container) AppState.statusTimedPanel, JLabel.class);
			for (int i = 0; i < 100 && !"No access right for slot 3.".equals(status.getText()); i++) {
				Thread.sleep(50);
			}
			assertEquals("No access right for slot 3.", status.getText());
		} finally {
			PortMenu.showStatus(false, "");
		}
	}

	/**
	 * The viewer's on-screen keyboard draws the lock keys, sizes its window to each layout, and
	 * hides whole when the viewer loses the focus.
	 */
	@Test
	void onScreenKeyboardShowsLocksAndFitsItsLayouts() throws Exception {
		ClientSession session = FakeProduct.connect(9307, 12, new FakeProduct(1024, 768));
		ApplicationFrame window = session.getWindow();
		SoftkeyFrame keyboard = window.getKeyHandler().getSoftkeyFrame();
		ToolBarDialog panel = keyboard.softkeyPanel;
		try {
			SwingUtilities.invokeAndWait(() -> window.setLockKeys(true, false, false, false, false));
			assertEquals(Color.GRAY, key(panel, "Caps").getBackground());
			for (java.awt.Component c : panel.getComponents()) {
				assertFalse(c instanceof JLabel && "Shift".equals(((JLabel) c).getText()) && c.getBackground() == Color.GRAY);
			}

			// "Extended" adds F13-F24 and ">" the navigation keys and number pad, all inside the window
			SwingUtilities.invokeAndWait(() -> panel.layoutSelector.setSelectedIndex(1));
			assertTrue(key(panel, "F24").getX() + key(panel, "F24").getWidth() <= keyboard.getContentPane().getWidth());
			SwingUtilities.invokeAndWait(() -> panel.expandToggle.dispatchEvent(
					new MouseEvent(panel.expandToggle, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			assertTrue(key(panel, "Num").isVisible());
			assertTrue(key(panel, "-").getX() + key(panel, "-").getWidth() <= keyboard.getContentPane().getWidth());

			// another window focused for over a second hides the keyboard; the toolbar brings its keys back
			SwingUtilities.invokeAndWait(() -> button(window, "SoftkeyCmd").doClick());
			SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_DEACTIVATED)));
			Thread.sleep(1500);
			assertFalse(keyboard.isVisible());
			SwingUtilities.invokeAndWait(() -> button(window, "SoftkeyCmd").doClick());
			assertTrue(key(panel, "Esc").isShowing());
		} finally {
			SwingUtilities.invokeAndWait(keyboard::dispose);
			FakeProduct.close(session);
		}
	}

	static JLabel key(ToolBarDialog panel, String text) {
		JLabel found = null;
		for (java.awt.Component c : panel.getComponents()) {
			if (c instanceof JLabel && text.equals(((JLabel) c).getText())) {
				found = (JLabel) c;
			}
		}
		return found;
	}

	/** The items of the Port List's first device, each with whether it is enabled. */
	/** A blade port with two slots on the given device, known to the agent by its dongle id. */
	static PortBinding bladePort(DeviceSession2 device, String deviceName, String portName, char id) {
		AgentDevicePort blade = new AgentDevicePort();
		blade.deviceName = deviceName;
		blade.portName = portName;
		blade.dongleId[15] = (byte) id;
		blade.bladeId = "151,111";
		blade.slotText = "1,2";
		PortBinding entry = new PortBinding(blade, null);
		entry.setSession(device);
		device.addBinding(entry);
		DeviceClientManager.getInstance().portsById.put(new ByteKey(blade.dongleId), entry);
		return entry;
	}

	static String items(PortMenu menu) {
		java.util.List<String> items = new java.util.ArrayList<String>();
		for (java.awt.Component c : ((javax.swing.JMenu) menu.buildMenu().getMenuComponent(0)).getMenuComponents()) {
			items.add(((javax.swing.JMenuItem) c).getText() + " " + c.isEnabled());
		}
		return String.join(", ", items);
	}

	static MouseEvent mouse(java.awt.Component c, int id, int x, int y) {
		return new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
	}

	static boolean showing(Class<?> type) {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return true;
			}
		}
		return false;
	}

	static JButton button(ApplicationFrame window, String command) {
		for (ToolButtonSpec spec : window.getToolbar().getToolButtons()) {
			if (command.equals(spec.command)) {
				return spec.button;
			}
		}
		throw new AssertionError(command);
	}

	static java.util.List<String> keys(FakeProduct product) {
		java.util.List<String> keys = new java.util.ArrayList<String>();
		for (String s : product.sent) {
			if (s.startsWith("key")) {
				keys.add(s);
			}
		}
		return keys;
	}

	static void move(CanvasPanel canvas, int x, int y) {
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
	}

	static KeyEvent key(ApplicationFrame window, int modifiers, int code) {
		return new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
	}

	static DeviceMessage nosd(int sequence, int command, int x, int y, int w, int h, int mode, int blue) {
		DeviceMessage m = new DeviceMessage();
		m.sequence = sequence;
		m.command = command;
		m.x = x;
		m.y = y;
		m.width = w;
		m.height = h;
		m.mode = mode;
		m.param3 = blue;
		return m;
	}

	static boolean lit(BufferedImage image, Color color) {
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getRGB(x, y) == color.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}

	static ImageGeometry geometry(int width, int height) {
		ImageGeometry g = new ImageGeometry();
		g.width = width;
		g.height = height;
		g.offset = width == 0 ? 0 : 1;
		return g;
	}

	/**
	 * An agent logged in to a management server this test plays (as AgentConnectionTest does),
	 * with a viewer on a blade port (slots 1 and 2) as its active session.
	 */
	static class AgentOnPort implements AutoCloseable {
		final ClientSession session;
		final PortBinding entry;
		final DeviceSession client;
		final SSLSocket server;
		final DataInputStream in;
		private final Field instance = AgentClient.class.getDeclaredField("instance");
		private final Object before;
		private final Vector clients;

		AgentOnPort(Path dir, int id) throws Exception {
			CC2000Agent.frameManager = new FrameManager(0);
			session = FakeProduct.connect(id, 12, new FakeProduct(1024, 768));
			AgentDevicePort port = new AgentDevicePort();
			port.deviceName = "Rack-A";
			port.portName = "blade-01";
			port.dongleId[15] = (byte) id;
			port.bladeId = "151,111";
			port.slotText = "1,2";
			entry = new PortBinding(port, null);
			DeviceSession2 device = new DeviceSession2(port.dongleId, 0, id);
			entry.setSession(device);
			device.addBinding(entry);
			Field connected = DeviceConnector.class.getDeclaredField("session");
			connected.setAccessible(true);
			connected.set(device.getConnector(), session);
			client = new DeviceSession(1, entry, "CC2K4140R1Client", id, "1-00-x-c-none-e-0");
			Field list = DeviceClientManager.class.getDeclaredField("clients");
			list.setAccessible(true);
			clients = (Vector) list.get(DeviceClientManager.getInstance());
			clients.add(client);
			client.setReady(true);
			client.setActive(true);
			// the agent's own window steps aside for the viewer (DeviceClientManager.switchClient),
			// which is the last one it started (VideoWallController.startSession)
			SwingUtilities.invokeAndWait(() -> CC2000Agent.frameManager.setMainVisible(false));
			ErrorReporter.getInstance().registerViewer(0, session.getWindow());

			SSLContext tls = AgentConnectionTest.serverTls(dir);
			instance.setAccessible(true);
			before = instance.get(null);
			instance.set(null, null);
			ClientSession.exitRequested.set(true);
			try (SSLServerSocket listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				listener.setSoTimeout(5000);
				AgentClient.getInstance("127.0.0.1#" + listener.getLocalPort() + "#2#bob#2#0000000000000A01");
				server = (SSLSocket) listener.accept();
			}
			server.setSoTimeout(5000);
			in = new DataInputStream(server.getInputStream());
			// the login reply (session id, scan interval, user), which the agent answers with 0x0E
			push(0x80, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 5, 0, 0, 0, 0, 0, 0, 0, 3, 'b', 'o', 'b' });
			next(0x0E);
		}

		void push(int cmd, byte[] payload) throws Exception {
			byte[] head = { 0x1b, 0x24, (byte) 0xb2, (byte) 0xb3, (byte) ((payload.length + 2) >> 8), (byte) (payload.length + 2), (byte) 0x8a, (byte) cmd };
			server.getOutputStream().write(ByteUtil.concat(head, payload));
		}

		/** The payload of the agent's next frame of this command. */
		byte[] next(int cmd) throws Exception {
			byte[] frame;
			do {
				frame = new byte[6];
				in.readFully(frame);
				frame = Arrays.copyOf(frame, 6 + ByteUtil.readShort(frame, 4));
				in.readFully(frame, 6, frame.length - 6);
			} while (frame[7] != cmd);
			return Arrays.copyOfRange(frame, 8, frame.length);
		}

		public void close() throws Exception {
			CC2000Connection conn = AgentClient.getInstance().connection;
			AgentClient.getInstance().disconnect();
			conn.join(5000);
			server.close();
			instance.set(null, before);
			ClientSession.exitRequested.set(false);
			clients.remove(client);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			FakeProduct.close(session);
		}
	}
}
