package aten.client;

import aten.AppState;
import aten.ConnectionInfo;
import aten.DevicePort;
import aten.ViewerHost;
import aten.OSDToolBar.OSDToolBar;
import aten.CC2000Agent.AgentPaths;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.PortBinding;
import aten.CC2000Agent.bytes.ByteKey;
import aten.utils.ButtonLabel;
import aten.utils.TimedMessagePanel;
import aten.utils.Data.DataConversion;
import aten.utils.Data.DisplaySettings;
import aten.utils.Data.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Starts a viewer session inside the agent: reads the launch file written by
 * DeviceClientManager.createConfigFile into AppState and creates the overlay widgets. The launch
 * argument is "<rand>-<dongle id hex>-<config path>-c-<file name>-e-<cursor hex>".
 */
public class SessionLoader
{
	/** shift, ctrl, alt, win, caps lock */
	public static boolean[] modifierStates = new boolean[5];

	public static void startSession(int deviceIndex, String launchArg)
	{
		if (AppState.portLabel == null) {
			AppState.portLabel = new ButtonLabel(deviceIndex);
			AppState.portTimedPanel = new TimedMessagePanel();
			AppState.statusTimedPanel = new TimedMessagePanel();
			AppState.modalPanel = new JPanel();
			AppState.modalPanel.setOpaque(false);
			AppState.modalPanel.setVisible(false);
		}
		AppState.currentDongleId = launchArg.split("-")[1];
		String fileName = launchArg.substring(launchArg.indexOf("-c-") + 3, launchArg.lastIndexOf("-e-"));
		File file = new File(AgentPaths.tempDir, fileName);
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				AppState.connId = (byte[]) in.readObject();
				in.readObject();
				in.readObject();
				AppState.channels = new byte[in.readInt()][][];
				for (int i = 0; i < AppState.channels.length; i++)
					AppState.channels[i] = new byte[][] { (byte[]) in.readObject(), (byte[]) in.readObject() };
				AppState.deviceType = in.readInt();
				AppState.userName = (String) in.readObject();
				AppState.password = (String) in.readObject();
				AppState.serverHost = (String) in.readObject();
				AppState.serverPort = in.readInt();
				in.readBoolean();
				in.readInt();
				AppState.height = in.readInt();
				AppState.portLabel.setVisible(in.readBoolean());
				AppState.portLabel.setLocation(in.readInt(), in.readInt());
				SettingsManager.current = (DisplaySettings) in.readObject();
				AppState.view = (ConnectionInfo) in.readObject();
			} finally {
				in.close();
			}
			// The opened port's state (bit 0 of its status in the file's port list) is the one its
			// session registers (DeviceSession.registerSession) and the viewer checks; the toolbar's
			// "(View Only)" reads the same entry.
			DevicePort port = ((PortBinding) DeviceClientManager.getInstance().portsById.get(new ByteKey(DataConversion.hexToBytes(AppState.currentDongleId)))).getPort();
			for (int i = 0; i < AppState.channels.length; i++)
				if (Arrays.equals(AppState.channels[i][0], port.portId) || Arrays.equals(AppState.channels[i][0], port.dongleId)) {
					AppState.portState = AppState.width = AppState.channels[i][1][0] & 1;
					OSDToolBar.getInstance().setViewOnlyIndex(i);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		file.delete();
		Vector ports = new Vector();
		Vector bindings = DeviceClientManager.getInstance().getPortList();
		for (int i = 0; i < bindings.size(); i++)
			ports.add(((PortBinding) bindings.elementAt(i)).getPort());
		AppState.mainFrame = ports;
	}

	public static PortMenu getMenu()
	{
		if (PortMenu.instance == null)
			new PortMenu(AppState.mainFrame);
		return PortMenu.instance;
	}

	public static void addOverlays(JFrame frame)
	{
		ViewerHost.addOverlays(frame);
	}
}
