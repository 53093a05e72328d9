package aten;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

import aten.OSDToolBar.OSDToolBar;

/**
 * State of the current viewer session, filled from the agent's launch file and saved per port
 * into PortSettings. deviceType is the connect mode of the port (1..10, 100/101 terminal).
 */
public class AppState {

	public static Object tag;
	public static String host, name, model, label, version, devName, deviceIdText, portIdText, ipText, location;
	public static byte[] key, configBlob, statusBlob, extraBlob;
	public static byte[][][] channels;
	public static int timeoutMs, portNumber, width, height, posX, posY;
	public static String[] paths;
	public static ConnectionInfo view;

	public static String serverHost;
	public static int serverPort;
	public static String userName;
	public static String password;
	public static Proxy proxy = new Proxy();
	public static String currentDongleId;
	public static byte[] connId = new byte[0];
	public static int deviceType;

	public static String bladeHost, bladePort;
	public static String[] aliases;
	public static Vector mainFrame;
	public static Vector devices;
	public static Vector ports = new Vector();
	public static Component portLabel, portTimedPanel, statusTimedPanel;
	public static Component mainComponent;
	public static JComponent modalPanel;
	public static String[] configLines;
	public static int portState;
	public static byte[] portData;
	public static JMenu deviceMenu, currentMenu;
	public static OSDToolBar toolBar;
	public static int waitTime;
	public static int cursorSetting;
	public static DeviceInfo deviceInfo = new DeviceInfo();
	public static String defaultStatus, tvTitle;
	public static Connection connection;

	public static class Proxy {
		public String proxyString;
	}

	public static class DeviceInfo {
		public String[] parts;
		public String modelName = "";
		public boolean syncLocked;
	}

	public static class Connection {
		public String preamble;
	}

	public static boolean hasLaunchInfo() {
		return view != null && view.host != null;
	}

	public static boolean hasPreamble() {
		return connection != null && connection.preamble != null;
	}

	public static boolean isProxyEnabled() {
		return proxy.proxyString != null && proxy.proxyString.length() > 0;
	}
}
