package aten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aten.CC2000Agent.AgentDevicePort;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession;
import aten.CC2000Agent.DeviceSession2;
import aten.CC2000Agent.PortBinding;
import aten.CC2000Agent.bytes.ByteKey;
import aten.OSDToolBar.OSDButton;
import aten.OSDToolBar.OSDToolBar;
import aten.client.PortMenu;
import aten.component.FrameManager;
import aten.component.PreviewCell;
import aten.core.AppSettings;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class ViewerHostTest {

	@Test
	@Timeout(40)
	void serialPortOpensTerminalOnTelnetPeerAndToolbarCommandsReachIt() throws Exception {
		File log = File.createTempFile("console", ".log");
		AgentDevicePort port = new AgentDevicePort();
		port.deviceName = "SN0116";
		port.portName = "Console 1";
		ByteKey key = new ByteKey(port.dongleId);
		Field handle = DeviceClientManager.class.getDeclaredField("activeHandle");
		handle.setAccessible(true);
		Field index = DeviceClientManager.class.getDeclaredField("activeClientIndex");
		index.setAccessible(true);
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(5000);
			CC2000Agent.frameManager = new FrameManager(0);
			CC2000Agent.frameManager.showDevices(DeviceClientManager.getInstance().getDeviceList());
			AppSettings.modeSettings = OSDToolBar.sharedSettings;
			AppSettings.modeSettings.properties.put("CC2KSN.logfilename", log.getPath());
			PortBinding entry = new PortBinding(port, null);
			entry.setSession(new DeviceSession2(port.deviceId, 101, 0));
			DeviceClientManager.getInstance().portsById.put(key, entry);
			DeviceSession client = new DeviceSession(1, entry, "CC2KSNClient", 0, "1-" + "00".repeat(16) + "-x-c-none-e-0");
			AppState.serverHost = "127.0.0.1";
			AppState.serverPort = peer.getLocalPort();
			AppState.deviceType = 101;
			AppState.userName = "admin";
			AppState.password = "secret";
			client.updateTitleFromPort(entry.getPortData());
			client.getPortCount();
			Socket s = peer.accept();
			try {
				s.setSoTimeout(5000);
				OutputStream out = s.getOutputStream();
				InputStream in = s.getInputStream();
				out.write("login: ".getBytes());
				assertEquals("admin\r\n", new String(in.readNBytes(7)));
				out.write("Password: ".getBytes());
				assertEquals("secret\r\n", new String(in.readNBytes(8)));
				JFrame terminal = ViewerHost.viewer.getRootFrame();
				waitFor(() -> terminal.isVisible());
				assertTrue(SwingUtilities.isDescendingFrom(OSDToolBar.getInstance(), terminal));

				OSDToolBar bar = OSDToolBar.getInstance();
				waitFor(() -> !bar.isVisible());
				Component area = terminal.getMostRecentFocusOwner();
				Point hotspot = SwingUtilities.convertPoint(bar.getParent(), bar.getX() + 5, bar.getY() + 5, area);
				SwingUtilities.invokeAndWait(() -> area.dispatchEvent(
						new MouseEvent(area, MouseEvent.MOUSE_MOVED, 0, 0, hotspot.x, hotspot.y, 0, false)));
				assertTrue(bar.isVisible());

				// the agent brings the terminal of the port it switches to to the front
				SwingUtilities.invokeAndWait(() -> terminal.setState(Frame.ICONIFIED));
				client.setReady(true);
				client.setActive(true);
				SwingUtilities.invokeAndWait(() -> { });
				assertEquals(Frame.NORMAL, terminal.getState());

				handle.set(null, client.getClientHandleObject());
				index.set(null, client.getDeviceIndex());
				List<Integer> keys = new CopyOnWriteArrayList<>();
				area.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						keys.add(e.getKeyCode());
					}
				});
				// a toolbar key while the window has no focus owner (as when a click has just given it the focus)
				waitFor(terminal::isFocused);
				SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner());
				click("CapsLock");
				waitFor(() -> keys.equals(List.of(KeyEvent.VK_CAPS_LOCK)));
				click("sendBrk");
				assertEquals(255, in.read());
				assertEquals(243, in.read());
				click("log");
				waitFor(() -> "on".equals(ViewerHost.viewer.getOptions().get("Logfile.enable")));
				out.write("logged line\r\n".getBytes());
				waitFor(() -> new File(OSDToolBar.logFilePath).length() == 13);
				click("log");
				waitFor(() -> log.length() == 14);
				assertEquals("\nlogged line\r\n", Files.readString(log.toPath()));
			} finally {
				ViewerHost.viewer.stop();
				s.close();
			}
		} finally {
			handle.set(null, null);
			index.set(null, -1);
			OSDToolBar.logFilePath = null;
			AppSettings.modeSettings = null;
			AppState.deviceType = 0;
			DeviceClientManager.getInstance().portsById.remove(key);
			log.delete();
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			});
		}
	}

	@Test
	void realTvToolbarButtonsTakeHoverAndClick() throws Exception {
		CC2000Agent.frameManager = new FrameManager(0);
		OSDButton min = null;
		for (Window w : Window.getWindows()) {
			min = min == null ? find(w, "min") : min;
		}
		OSDButton b = min;
		try {
			SwingUtilities.invokeAndWait(() -> {
				b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
				b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			});
			waitFor(() -> CC2000Agent.frameManager.realTvFrame.getExtendedState() == Frame.ICONIFIED);
		} finally {
			SwingUtilities.invokeAndWait(() -> CC2000Agent.frameManager.disposeAll());
		}
	}

	@Test
	@Timeout(40)
	void gridCellClickOpensItsPortAsTheMainViewer() throws Exception {
		AgentDevicePort port = new AgentDevicePort();
		port.deviceName = "SN0116";
		port.portName = "Console 2";
		port.dongleId[15] = 0x42;
		port.status[0] = 1;
		port.typeCode[0] = 101;
		port.deviceIp = "127.0.0.1";
		ByteKey key = new ByteKey(port.dongleId);
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(5000);
			port.rawLength = new byte[] { (byte) (peer.getLocalPort() >> 8), (byte) peer.getLocalPort() };
			CC2000Agent.frameManager = new FrameManager(0);
			CC2000Agent.frameManager.showDevices(DeviceClientManager.getInstance().getDeviceList());
			PreviewCell cell = new PreviewCell(0);
			PortBinding entry = new PortBinding(port, cell);
			entry.setSession(new DeviceSession2(port.deviceId, 101, 7));
			entry.getSession().addBinding(entry);
			DeviceClientManager.getInstance().portsById.put(key, entry);
			SwingUtilities.invokeAndWait(() -> cell.dispatchEvent(
					new MouseEvent(cell, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			Socket s = peer.accept();
			try {
				waitFor(() -> ViewerHost.viewer != null && ViewerHost.viewer.getRootFrame().isVisible());
				assertEquals("SN0116 \\ Console 2", ViewerHost.viewer.getRootFrame().getTitle().split(" --- ")[1]);
			} finally {
				ViewerHost.viewer.stop();
				s.close();
			}
		} finally {
			AppSettings.modeSettings = null;
			DeviceClientManager.getInstance().portsById.remove(key);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			});
		}
	}

	/** Array mode's scan connects a serial port's terminal out of sight, also when the peer refuses it. */
	@Test
	@Timeout(40)
	void arrayScanKeepsARefusedSerialPortsTerminalHidden() throws Exception {
		DeviceSession2 device = new DeviceSession2(new byte[0], 100, 9);
		List<ByteKey> keys = new ArrayList<>();
		int refused = closedPort();
		try {
			CC2000Agent.frameManager = new FrameManager(0);
			CC2000Agent.frameManager.showDevices(DeviceClientManager.getInstance().getDeviceList());
			for (int i = 0; i < 2; i++) {
				keys.add(new ByteKey(serialPort(device, "Console-S", "line-" + i, 0x50 + i, 100, refused).dongleId));
			}
			// the wall's scan goes on from line-0 to line-1
			DeviceClientManager.getInstance().startScan(true, false, (PortBinding) device.getBindings().get(0));
			waitFor(() -> ViewerHost.viewer != null && text(ViewerHost.viewer.getRootFrame()).contains("refused"));
			JFrame terminal = ViewerHost.viewer.getRootFrame();
			assertTrue(terminal.getTitle().endsWith("line-1"));
			SwingUtilities.invokeAndWait(() -> { });
			assertFalse(terminal.isVisible());
		} finally {
			DeviceClientManager.getInstance().setViewMode(false);
			closeTerminal(keys);
		}
	}

	/** line-0, line-1 (SSH), line-0 again through its session, then line-2, which shares line-0's session. */
	@Test
	@Timeout(40)
	void serialPortsReopenedThroughTheirDevicesSessionDialTheirOwnPeer() throws Exception {
		listOneDevice();
		DeviceSession2 device = new DeviceSession2(new byte[0], 101, 11);
		List<ByteKey> ids = new ArrayList<>();
		int[] tcp = { closedPort(), closedPort() };
		AWTEventListener titles = null;
		try {
			CC2000Agent.frameManager = new FrameManager(0);
			CC2000Agent.frameManager.showDevices(DeviceClientManager.getInstance().getDeviceList());
			for (int i = 0; i < 3; i++) {
				ids.add(new ByteKey(serialPort(device, "Console-S", "line-" + i, 0x60 + i, i == 1 ? 100 : 101, tcp[i % 2]).dongleId));
			}
			DeviceClientManager.getInstance().setCredentials(null, null);
			// the title each terminal window is made with (later titles are set from another thread)
			List<String> made = new CopyOnWriteArrayList<>();
			Toolkit.getDefaultToolkit().addAWTEventListener(titles = e -> {
				if (ViewerHost.viewer != null && ((HierarchyEvent) e).getChanged() == ViewerHost.viewer.getRootFrame() && ViewerHost.viewer.getRootFrame().isDisplayable())
					made.add(ViewerHost.viewer.getRootFrame().getTitle());
			}, AWTEvent.HIERARCHY_EVENT_MASK);
			for (int i : new int[] { 0, 1, 0, 2 }) {
				SwingUtilities.invokeAndWait(() -> DeviceClientManager.getInstance().connectByDongleId(ids.get(i).getBytes(), null));
				assertEquals("line-" + i + "|" + tcp[i % 2] + "|" + (i == 1 ? "SSH" : "Telnet"), ViewerHost.viewer.getOptions().get("Socket.user")
						+ "|" + ViewerHost.viewer.getOptions().get("Socket.port") + "|" + ViewerHost.viewer.getOptions().get("Socket.protocol"));
				assertTrue(made.get(made.size() - 1).endsWith("\\ line-" + i), made.toString());
			}
			SwingUtilities.invokeAndWait(() -> { });
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(titles);
			closeTerminal(ids);
		}
	}

	/**
	 * A disabled port (bit 0 of its status clear) that is not its device's first opens with "Port disabled" over it and
	 * "(View Only)" on the toolbar; the enabled first port it is switched to shows no "(View Only)".
	 */
	@Test
	@Timeout(40)
	void disabledSerialPortShowsPortDisabledAndViewOnly() throws Exception {
		listOneDevice();
		DeviceSession2 device = new DeviceSession2(new byte[0], 101, 12);
		AgentDevicePort on = serialPort(device, "Console-D", "line-on", 0x71, 101, closedPort());
		on.statusBytes[0] = 1;
		AgentDevicePort port = serialPort(device, "Console-D", "line-off", 0x70, 101, closedPort());
		try {
			CC2000Agent.frameManager = new FrameManager(0);
			CC2000Agent.frameManager.showDevices(DeviceClientManager.getInstance().getDeviceList());
			new PortMenu(new Vector<>(List.of(on, port))).buildMenu();
			DeviceClientManager.getInstance().setCredentials(null, null);
			SwingUtilities.invokeAndWait(() -> DeviceClientManager.getInstance().connectByDongleId(port.dongleId, null));
			// the terminal shows the refusal, then hands its window to the host (invoke(1)) from its own thread
			waitFor(() -> text(ViewerHost.viewer.getRootFrame()).contains("refused") && AppState.statusTimedPanel.isVisible());
			assertTrue(signalText().startsWith("80X24 (View Only)"));
			SwingUtilities.invokeAndWait(() -> DeviceClientManager.getInstance().connectByDongleId(on.dongleId, null));
			waitFor(() -> signalText().equals("80X24        "));
		} finally {
			PortMenu.instance = null;
			closeTerminal(List.of(new ByteKey(on.dongleId), new ByteKey(port.dongleId)));
		}
	}

	@Test
	void deviceMenuItemNamesThePortItConnects() throws Exception {
		AgentDevicePort port = new AgentDevicePort();
		port.deviceName = "Rack-A";
		port.portName = "web-02";
		DeviceSession2 device = new DeviceSession2(port.deviceId, 1, 8);
		PortBinding entry = new PortBinding(port, new PreviewCell(0));
		entry.setSession(device);
		device.addBinding(entry);
		try {
			CC2000Agent.frameManager = new FrameManager(0);
			CC2000Agent.frameManager.showDevices(new Vector<>(List.of(device)));
			JMenuItem item = ((JMenu) AppState.deviceMenu.getMenuComponent(0)).getItem(0);
			SwingUtilities.invokeAndWait(item::doClick);
			Field status = FrameManager.class.getDeclaredField("statusLabel");
			status.setAccessible(true);
			assertEquals("Connecting web-02 ...", ((JLabel) status.get(CC2000Agent.frameManager)).getText());
		} finally {
			AppSettings.modeSettings = null;
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			});
		}
	}

	/** A local TCP port that nothing listens on. */
	public static int closedPort() throws IOException {
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return closed.getLocalPort();
		}
	}

	/** A serial port (connect mode 100 SSH, 101 Telnet) of the device's session on 127.0.0.1:tcp, listed as the port list lists it. */
	private static AgentDevicePort serialPort(DeviceSession2 device, String deviceName, String portName, int id, int mode, int tcp) {
		AgentDevicePort port = new AgentDevicePort();
		port.deviceName = deviceName;
		port.portName = portName;
		port.dongleId[15] = port.portId[7] = (byte) id;
		port.status[0] = 1;
		port.typeCode[0] = (byte) mode;
		port.deviceIp = "127.0.0.1";
		port.rawLength = new byte[] { (byte) (tcp >> 8), (byte) tcp };
		PortBinding entry = new PortBinding(port, null);
		entry.setSession(device);
		device.addBinding(entry);
		DeviceClientManager.getInstance().portsById.put(new ByteKey(port.dongleId), entry);
		return port;
	}

	/** Stops the terminal, forgets the ports and closes every window. */
	private static void closeTerminal(List<ByteKey> keys) throws Exception {
		if (ViewerHost.viewer != null) {
			ViewerHost.viewer.stop();
		}
		AppSettings.modeSettings = null;
		AppState.deviceType = 0;
		for (ByteKey key : keys) {
			DeviceClientManager.getInstance().portsById.remove(key);
		}
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** One listed device, as the agent has after the server's port list. */
	private static void listOneDevice() {
		if (DeviceClientManager.getDeviceCount() == 0) {
			byte[] rec = new byte[120];
			rec[21] = rec[28] = rec[33] = 1;
			rec[22] = rec[29] = rec[34] = '0';
			DeviceClientManager.getInstance().parseDevice(rec, new int[1], rec.length);
		}
	}

	private static String signalText() {
		try {
			Field signal = OSDToolBar.class.getDeclaredField("signalText");
			signal.setAccessible(true);
			return (String) signal.get(OSDToolBar.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(JFrame terminal) {
		Container pane = terminal == null ? new Container() : terminal.getContentPane();
		return pane.getComponentCount() == 0 ? "" : ((JTextArea) ((JScrollPane) pane.getComponent(0)).getViewport().getView()).getText();
	}

	private static void click(String command) throws Exception {
		OSDButton b = find(OSDToolBar.getInstance(), command);
		SwingUtilities.invokeAndWait(() -> b.dispatchEvent(
				new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}

	private static OSDButton find(Container c, String command) {
		for (Component child : c.getComponents()) {
			if (child instanceof OSDButton && command.equals(((OSDButton) child).getCommand())) {
				return (OSDButton) child;
			}
			if (child instanceof Container) {
				OSDButton b = find((Container) child, command);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
