/*
 * Ties one client window to a device port. The constructor picks a ConnectionHandler from the
 * client type name, snapshots AppState into PortSettings and registers the session in a static map
 * keyed by device index. changePort and attachPort build a packet of dongle id, port id and extra
 * bytes, then read it back at fixed offsets to start the viewer and refresh menus and the window
 * title. ready gates setActive and pending data, while active gates sendWindowSize.
 */
package aten.CC2000Agent;

import aten.AppState;
import aten.ByteUtil;
import aten.ConnectionHandler;
import aten.ViewerHost;
import aten.VideoWallController;
import aten.Macro.MacroData;
import aten.Macro.MacroModFrame;
import aten.Macro.MacroStep;
import aten.OSDToolBar.OSDToolBar;
import aten.client.ErrorReporter;
import aten.client.PortMenu;
import aten.client.SessionLoader;
import aten.client.ViewerController;
import aten.component.PanelManager;
import aten.component.PreviewCell;
import aten.component.RtvWindow;
import aten.core.AppSettings;
import aten.core.ModeUpdater;
import aten.utils.CCModeStore;
import aten.utils.TimedMessagePanel;
import aten.utils.Data.DataConversion;
import aten.utils.Data.DisplaySettings;
import aten.utils.Data.SettingsManager;
import aten.CC2000Agent.bytes.ByteKey;

import com.jalvoro.javaclient.MacroManager;
import com.jalvoro.javaclient.ProductInfo;
import com.jalvoro.javaclient.ApplicationFrame;
import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

public class DeviceSession
{
	public int id = 0;

	private boolean ready = false;
	private PreviewCell frame = null;
	private RtvWindow panel = null;

	private PortBinding port = null;

	private boolean settingsLoaded = false;
	private boolean settingsOk = false;

	private String clientType = null;
	private boolean closed = false;
	private boolean active = false;
	/**
	 * Keyed by autoboxed device index. A newer session with the same index replaces the older
	 * entry.
	 */
	private static Map sessionsById = new LinkedHashMap();
	/**
	 * Maps each PortBinding to AppState.width at the time of registration. Sessions with the same
	 * device index end up sharing one map.
	 */
	private Map portMap = new LinkedHashMap();
	int deviceIndex = -1;
	private String serverAddress = null;
	private ConnectionHandler clientHandle = null;
	private PortSettings settings = null;
	private String titleText = null;
	private byte[] pendingData = null;
	private Object lastTag = "";

	/**
	 * Copies the PortSettings snapshot back into the global AppState, the reverse of what the
	 * PortSettings constructor does.
	 */
	public void applySettings()
	{
		AppState.tag = settings.tag;
		AppState.host = settings.host;
		AppState.key = settings.key;
		AppState.name = settings.name;
		AppState.model = settings.model;
		AppState.label = settings.label;
		AppState.version = settings.version;
		AppState.channels = settings.channels;
		AppState.configBlob = settings.configBlob;
		AppState.statusBlob = settings.statusBlob;
		AppState.extraBlob = settings.extraBlob;
		AppState.timeoutMs = settings.timeoutMs;
		AppState.devName = settings.devName;
		AppState.deviceIdText = settings.deviceIdText;
		AppState.portIdText = settings.portIdText;
		AppState.ipText = settings.ipText;
		AppState.portNumber = settings.portNumber;
		AppState.paths = settings.paths;
		AppState.location = settings.location;
		AppState.width = settings.width;
		AppState.height = settings.height;
		AppState.posX = settings.posX;
		AppState.view = settings.view;
		AppState.posY = settings.posY;
	}

	public void setPortMap(Map portMap) {
		this.portMap = portMap;
	}

	public Map getPortMap() {
		return this.portMap;
	}

	public String getServerAddress() {
		return this.serverAddress;
	}

	public String getTitleText() {
		return titleText;
	}

	public void setLastTag(Object arg) {
		// lastTag starts as "", so the first comparison has a non-null receiver. An equal argument
		// is ignored.
		if (this.lastTag.equals(arg)) {
			return;
		}
		this.lastTag = arg;
	}

	// sessions of the same device share one port map
	private synchronized void registerSession(DeviceSession session) {
		// If a session already exists for this index, the new session adds its port to that
		// session's map and adopts the map. Otherwise it uses its own. For example, two sessions
		// with index 3 share one map holding both ports, and the later one becomes the registry
		// entry.
		int deviceIndex = session.getDeviceIndex();
		if (sessionsById.containsKey(deviceIndex)) {
			DeviceSession session0 = (DeviceSession) sessionsById.get(deviceIndex);
			Map portMap = session0.getPortMap();
			portMap.put(session.getPort(), AppState.width);
			session.setPortMap(portMap);
		} else {
			portMap.put(session.getPort(), AppState.width);
		}
		sessionsById.put(session.getDeviceIndex(), session);

	}

	public void setReady(boolean arg) {
		ready = arg;
	}

	private void selectClientHandle() {
		// "CC2K4140R1Client" and "CC2KIP8000Client" use VideoWallController, and "CC2KSNClient"
		// uses ViewerHost. Any other name, such as "CC2000Client", leaves clientHandle null, and
		// findTopFrame then returns null.
		if (clientType != null) {
			if (clientType.equals("CC2K4140R1Client")
					|| clientType.equals("CC2KIP8000Client"))
				clientHandle = VideoWallController.getInstance();
			else if (clientType.equals("CC2KSNClient"))
				clientHandle = ViewerHost.getInstance();
		}
	}

	public ConnectionHandler getClientHandleObject() {
		return this.clientHandle;
	}

	public static synchronized DeviceSession getSession(int arg) {
		DeviceSession session = null;
		if (sessionsById.containsKey(arg)) {
			session = (DeviceSession) sessionsById.get(arg);
		}
		return session;
	}

	public DeviceSession(int sessionId, PortBinding portBind, String clientName,
			int arg3,String handle) {

		this.id = sessionId;
		this.port = portBind;
		this.clientType = clientName;
		this.deviceIndex = arg3;
		serverAddress = handle;
		// The handle is chosen before the session starts. Registration runs last, so the map only
		// ever holds a session whose settings snapshot exists.
		selectClientHandle();
		SessionLoader.startSession(arg3, handle);

		settings = new PortSettings(this, new AppState());
		registerSession(this);
	}

	public boolean isActive() {
		return active;
	}

	public int getDeviceIndex() {
		return deviceIndex;
	}

	public PreviewCell getFrame() {
		return frame;
	}

	private void setFrame(PreviewCell frame) {
		this.frame = frame;
	}

	public String getClientType() {
		return this.clientType;
	}

	private void setPort(PortBinding port) {
		this.port = port;
		// A non-null port is assigned to the preview grid and supplies this session's frame. A
		// null port leaves the previous frame in place.
		if (port != null) {
			PanelManager.getInstance(0).getGrid().assignSource(port);
			this.setFrame(port.getListener());
		}
	}

	public void updateTitleFromPort(byte[] portId) {

		// The binding is looked up by a ByteKey wrapping the port id. An unknown id gives empty
		// names, so the title is just the product title.
		PortBinding bind = (PortBinding) DeviceClientManager.getInstance().portsById
				.get(new ByteKey(portId));
		String deviceName = "";
		String portName = "";
		if (bind != null) {
			deviceName = bind.getPort().deviceName;
			portName = bind.getPort().portName;
		}
		buildTitle(deviceName, portName);
		refreshTitle();
	}

	public String buildTitle(String deviceName, String portName) {
		StringBuilder builder = new StringBuilder();
		builder.append(ProductInfo.getProductTitle());
		// For example, deviceName "A" and portName "" give "<product title> --- A \ ".
		if (deviceName.length()>0 || portName.length()>0) {
			builder.append(" --- " + deviceName + " \\ " + portName);
		}
		titleText = builder.toString();
		DebugUtil.logMessage(String.format("set title:%s.", builder.toString()));
		return titleText;
	}

	public void refreshTitle()
	{

		JFrame frame = findTopFrame();
		if (frame == null)
			return;
		frame.setTitle(titleText);
	}

	public JFrame findTopFrame()
	{
		JFrame frame = null;
		if (clientHandle == null)
			return frame;
		if (clientHandle.getClass() != ViewerHost.class) {
			frame = ApplicationFrame.findInstance(deviceIndex).hostWindow;
		} else {
			if (ViewerHost.viewer != null) {
				frame = ViewerHost.viewer.getRootFrame();
				saveTitleOption();
			}
		}
		return frame;
	}

	public void saveTitleOption() {
		String detachTitlekey = "Applet.detach.title";
		String title = this.titleText;
		ViewerHost.viewer.getOptions().put(detachTitlekey, title);
	}

	public PortBinding getPort() {
		return port;
	}

	public void changePort(PortBinding newPort) {
		// The packet is dongleId, then portId, then the manager's info packet, read at fixed
		// positions: bytes 0-15 as the dongle video id, 16-23 as the port video id, 24-27 as
		// offset bytes and window state from 28 on. This assumes the two ids fill exactly 24
		// bytes, and a packet shorter than 24 bytes changes nothing.
		CC2000Agent.frameManager.setStatusText("Change Port ...");
		AgentDevicePort devicePort = newPort.getPort();
		try {
			byte[] did = devicePort.dongleId;
			byte[] vid = devicePort.portId;
			byte[] source = ByteUtil.concat(ByteUtil.concat(did, vid),
					DeviceClientManager.getInstance().buildInfoPacket());
			if (source == null) {
				return;
			}
			if (source.length >= 24) {
				byte[] dvideoPortId = new byte[16];
				byte[] vvideoPortId = new byte[8];
				System.arraycopy(source, 0, dvideoPortId, 0, 16);
				System.arraycopy(source, 16, vvideoPortId, 0, 8);
				byte[] offset = null;
				// The offset bytes and the window state are applied only when at least 28 bytes
				// are present. Otherwise offset stays null.
				if (source.length >= 28) {
					offset = new byte[4];
					System.arraycopy(source, 24, offset, 0, 4);
					this.applyWindowState(source, 28);
				}
				SettingsManager.applyModeSettings();
				SettingsManager.applyToolBar();
				clientHandle.startSession(dvideoPortId, vvideoPortId, offset,
						SettingsManager.current.title, 
						SettingsManager.current.label,newPort);
				this.setReady(true);
				this.setActive(true);
				SettingsManager.applySettings(deviceIndex);
				// Non-SN clients use the per-index PortMenu and send macro commands 0 and 1, while
				// the SN client uses the shared PortMenu.instance.
				if (!clientType.equals("CC2KSNClient")) {
					PortMenu.getByIndex(deviceIndex).updateSystemMacro();
					MacroModFrame.getInstance(deviceIndex).updateSystemMacrosRadio();
					MacroModFrame.getInstance(deviceIndex).sendCommand((byte) 0);
					MacroModFrame.getInstance(deviceIndex).sendCommand((byte) 1);
					PortMenu.getByIndex(deviceIndex).updateForDid(dvideoPortId);
					PortMenu.getByIndex(deviceIndex).sendSlotCommand();
				} else {
					MacroModFrame.getInstance(deviceIndex).updateSystemMacrosRadio();
					PortMenu.instance.updateForDid(dvideoPortId);
					PortMenu.instance.sendSlotCommand();
				}
				// The port is switched only after the client session has started, and the title is
				// then rebuilt from the new port data.
				this.port = newPort;
				updateTitleFromPort(newPort.getPortData());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// reads window position and visibility, then the serialized display settings
	private void applyWindowState(byte[] receiveData, int offset) {
		// The layout after offset is one skipped byte, two shorts for the timed panel position, a
		// visibility byte, two shorts for the port label position, then serialized
		// DisplaySettings. With offset 28, the shorts are at 29 and 31, the flag at 33, the shorts
		// at 34 and 36, and the settings start at 38.
		offset++;
		int width = ByteUtil.readShort(receiveData, offset);
		offset += 2;
		int height = ByteUtil.readShort(receiveData, offset);
		offset += 2;
		((TimedMessagePanel)AppState.portTimedPanel).moveTo(width, height);
		AppState.portLabel.setVisible(receiveData[offset] != 0);
		offset++;
		width = ByteUtil.readShort(receiveData, offset);
		offset += 2;
		height = ByteUtil.readShort(receiveData, offset);
		offset += 2;
		AppState.portLabel.setLocation(width, height);
		// Any exception from here on ends the method without reporting. SettingsManager.current
		// may be left null if deserialization yields nothing.
		try {
			OSDToolBar.sharedSettings = CCModeStore.loadMode(false);
			AppSettings.modeSettings=OSDToolBar.sharedSettings;
			ErrorReporter.getInstance();
			if (ViewerHost.viewer!=null) {
				ErrorReporter.getInstance();
				ViewerHost.viewer.changeParameters(AppSettings.modeSettings.properties);
			}
			MacroManager.getInstance().rebuildEvents();
			MacroModFrame.getInstance(deviceIndex).reloadLists();
			DisplaySettings data = (DisplaySettings) DataConversion
					.deserialize(receiveData, offset, receiveData.length
							- offset);
			SettingsManager.current = data;
			if (data != null) {
				return;
			}
		} catch (Exception e) {
		}
	}

	public void attachPort(PortBinding binding)
	{
		// Binds the port first so that this.frame is the new preview cell whose size goes into the
		// packet.
		setPort(binding);
		AgentDevicePort portModel = binding.getPort();
		try {
			byte[] did = portModel.dongleId;
			byte[] vid = portModel.portId;
			byte[] portFrame = new byte[4];
			// Sends the inner size, the cell minus its margin on both sides. For example, a
			// 320x240 cell with a margin of 4 gives 312 and 232.
			ByteUtil.putShort(portFrame, 0, (short) (this.frame.getWidth() - PreviewCell.margin * 2));
			ByteUtil.putShort(portFrame, 2, (short) (this.frame.getHeight() - PreviewCell.margin * 2));

			byte[] portInfo = DeviceClientManager.getInstance().serializeData();
			if (portInfo != null && portInfo.length > 0) {
				portFrame = ByteUtil.concat(portFrame,portInfo);
			}
			// As in changePort, the shorts read at 24 and 26 are this inner width and height only
			// when dongleId plus portId are 24 bytes.
			byte[] source = ByteUtil.concat(ByteUtil.concat(did, vid), portFrame);
			ViewerController.getInstance().prepareView();

			if (!clientType.equals("CC2KSNClient")) {
				PortMenu.getByIndex(deviceIndex).updateWaitTime(did);
			} else {
				PortMenu.instance.updateWaitTime(did);
			}
			// Display settings are taken from byte 28 onward only when more than 48 bytes are
			// present. They then override the global title and label text.
			if (source.length > 48) {
				DisplaySettings data = (DisplaySettings) DataConversion
						.deserialize(source, 28, source.length - 28);
				SettingsManager.current = data;
				if (data != null) {
					AppState.portIdText = data.title;
					AppState.ipText = data.label;
				}
			}
			clientHandle.startWall(did, vid, ByteUtil.readShort(source, 24),
					ByteUtil.readShort(source, 26), deviceIndex);
		} catch (Exception e) {
			DebugUtil.logException("tw port",e);
		}

	}

	public synchronized void setPendingData(byte[] arg) {
		// While the session is not ready, the data is held. Once ready, a null argument falls back
		// to the held data.
		if (!ready) {
			pendingData = arg;
			return;
		}
		if (arg == null) {
			arg = pendingData;
		}
		if (arg == null)
			return;
	}

	public int getStatus()
	{
		if (!this.closed)
			return 0;
		return 0;
	}

	public void setPanel(RtvWindow panel) {
		this.panel = panel;
	}

	public void setActive(boolean arg) {
		setActiveAndNotify(arg, true);

	}

	public int getPortCount() {
		// Returns -1 when the port has no session, otherwise the connector's connect result.
		DeviceSession2 session = port.getSession();
		if (session==null) 
			return -1;
		return session.getConnector().connect();
	}

	public void setActiveAndNotify(boolean active, boolean notify) {
		// Ignored until the session is ready. Activation raises the window later on the event
		// thread.
		if (!ready)
			return;
		this.active = active;
		if (active) {
			EventQueue.invokeLater(new RaiseFrameTask(this));
		}
	}

	public boolean sendWindowSize(byte[] receiveData, int offset) {
		// An inactive session returns false without reading receiveData.
		if (!active)
			return active;
		int getByte = 8 + 1;
		byte pdu[] = new byte[getByte];
		int buffIndex = 0;

		// status marker followed by the 8 received bytes
		pdu[buffIndex++] = 1;
		// Copies 8 bytes from receiveData at offset. In pdu, bytes 1-4 become the key passed to
		// the client, bytes 5-6 the height and bytes 7-8 the width. The frame is resized with
		// width first, so pdu bytes 5-6 = 600 and 7-8 = 800 give setSize(800, 600).
		System.arraycopy(receiveData, offset, pdu, buffIndex, getByte-1);
		try {
			byte[] shouldHashByte=new byte[4];
			System.arraycopy(pdu, 1, shouldHashByte, 0, 4);
			if (clientHandle.getClass() == ViewerHost.class) {
				((ViewerHost) clientHandle)
						.showWindow(true,shouldHashByte);
				int h = ByteUtil.readShort(pdu, 1 + 4);
				int r = ByteUtil.readShort(pdu, 1 + 4 + 2);
				ModeUpdater rootFrame = ErrorReporter
						.getInstance().getViewer(0);
				rootFrame.getTopFrame().setSize(r, h);
				rootFrame.getTopFrame().setState(Frame.NORMAL);

			} else if (clientHandle.getClass() == VideoWallController.class) {
				DeviceSession2 session = port.getSession();
				((VideoWallController) clientHandle).sendStatus(true, shouldHashByte, session);
				int h = ByteUtil.readShort(pdu, 1 + 4);
				int r = ByteUtil.readShort(pdu, 1 + 4 + 2);
				ApplicationFrame remoteViewer = ApplicationFrame.findInstance(deviceIndex).hostWindow;
				if (remoteViewer != null) {
					remoteViewer.setSize(r, h);
					remoteViewer.setState(Frame.NORMAL);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return active;
	}

	public void applyMacro(Object arg)
	{
		try {
			MacroStep step=(MacroStep)arg;
			MacroModFrame.getInstance(deviceIndex).applyMacroRequest(step);
			}catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	public void applyMacroModel(Object arg)
	{
		try
		{
			MacroData data=(MacroData) arg;
			PortMenu.getByIndex(deviceIndex).handleSlotMessage(data);
			}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	}
	public void ensureInit() {
		// Marks the session closed and shuts down the connector of the port's session. port and
		// its session must be non-null.
		closed = true;
		port.getSession().shutdownConnector();
	}

	public void connectStatus()
	{
		if (!this.closed)
			return;
	}

	public boolean isReady() {
		// Returns true unless settings were loaded, in which case it returns whether they loaded
		// correctly.
		if (settingsLoaded) {
			return settingsOk;
		}
		return true;
	}

	public int getChannel() {
		// port and its session must be non-null, or this throws.
		DeviceSession2 session=port.getSession();
		return session.getConnectMode();
	}
}
