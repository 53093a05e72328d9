package com.jalvoro.javaclient;

import aten.AppState;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession2;
import aten.OSDToolBar.OSDToolBar;
import aten.client.SessionLoader;
import aten.utils.CCModeStore;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Test stand-in for the device product a DeviceConnector hands to its ClientSession; it records
 * what the viewer window sends to the device.
 */
class FakeProduct implements Product {
	final ImageGeometry geometry = new ImageGeometry();
	final List<String> sent = new CopyOnWriteArrayList<String>();
	final List<MouseEvent> mouse = new CopyOnWriteArrayList<MouseEvent>();
	ScreenHandler screen;
	JFrame frame;
	String snapshotName = "shot";
	String message = "";
	int mouseFlags = -1;

	FakeProduct(int width, int height) {
		geometry.width = width;
		geometry.height = height;
		geometry.offset = 1;
	}

	/** Opens a viewer session the way DeviceConnector does, for product productId. */
	static ClientSession connect(int id, int productId, FakeProduct product) throws Exception {
		// what the agent has set up before it starts a viewer: overlays, modes, one listed device
		if (AppState.statusTimedPanel == null) {
			SessionLoader.startSession(id, "0-00-c-none-e-0");
		}
		OSDToolBar.sharedSettings = CCModeStore.loadMode(false);
		if (DeviceClientManager.getDeviceCount() == 0) {
			byte[] port = new byte[120];
			port[21] = port[28] = port[33] = 1;
			port[22] = port[29] = port[34] = '0';
			DeviceClientManager.getInstance().parseDevice(port, new int[1], port.length);
		}
		new DeviceSession2(null, 0, id);
		AppContext ctx = AppContext.forTarget(id);
		ctx.createProductInfo(productId);
		CommandChannel channel = ctx.getCommandChannel();
		channel.setParams(new String[] {"Host=127.0.0.1", "ServPt=9000", "Username=tester", "Shortcut=128"});
		ClientSession[] session = new ClientSession[1];
		SwingUtilities.invokeAndWait(() -> {
			session[0] = new ClientSession(product, null, id);
			if (session[0].connect(channel) != 0) {
				throw new AssertionError("connect failed");
			}
		});
		return session[0];
	}

	static void close(ClientSession session) throws Exception {
		SwingUtilities.invokeAndWait(() -> session.getWindow().close());
	}

	public void initialize(int a, int b, int c) { }
	public void start2() { message = ""; }
	public String getName() { return message; }
	public void setScreenHandler(ScreenHandler h) { screen = h; }
	public void attachFrame(JFrame f) { frame = f; }
	public boolean handleEvent(CommandChannel c) { return true; }
	public void stop() { sent.add("stop"); }
	public boolean isFeatureEnabled(int i) { return true; }
	public boolean isOptionSupported(int i) { return i != 6; }
	public ImageGeometry getSession() { return geometry; }
	public boolean isConnected() { return true; }

	public int processCommand(int id, Command c) {
		if (id == 11) {
			c.text = snapshotName;
		}
		if (id != 7) {
			sent.add("cmd" + id + (c == null ? "" : "=" + c.value));
		}
		return 0;
	}

	public int handleRequest(int state, int key) {
		sent.add("key" + state + "=" + key);
		return 0;
	}

	public int handleMouse(MouseEvent e, int flags, int x, int y) {
		mouse.add(e);
		mouseFlags = flags;
		return 0;
	}

	public int handleKey(PacketData p) { return 0; }
	public int handleMessage(Message m) { return 0; }
	public void setMousePosition(Point p) { sent.add("video " + p); }
	public void refresh() { }
	public int handleData(int a, VMDataStruct d) { return 0; }
	public void release() { }
}
