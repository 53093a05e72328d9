/*
 * Tracks the KVM devices and ports parsed from the agent's data and keeps a list of device
 * sessions, each one connected to a port. It also decides which session is visible and drives a
 * background scanner that steps through the ports. parseDevice fills the static device tables and
 * portsById. startConnection then numbers every port into portList and opens the first session.
 * After that, connectPort, selectPort and the scan methods pick or create a session from the
 * clients list, which is capped at 16. The clients Vector is also the lock for that list: most
 * methods copy it to an array under the lock and then work on the copy, so calls into sessions run
 * without holding it. The settings read by readSettings are written back out by createConfigFile
 * and buildInfoPacket, and a Timer runs this object every four seconds to bring the main frame
 * back when no session is left.
 */
package aten.CC2000Agent;

import aten.AppState;
import aten.ByteUtil;
import aten.CC2000Agent.bytes.ByteKey;
import aten.ConnectionHandler;
import aten.ConnectionInfo;
import aten.DevicePort;
import aten.Macro.MacroData;
import aten.Macro.MacroStep;
import aten.OSDToolBar.OSDToolBar;
import aten.VideoWallController;
import aten.utils.CCModeStore;
import aten.utils.Data.DataConversion;
import aten.utils.Data.DisplaySettings;
import aten.utils.Data.ToolBarState;
import aten.utils.ImageLoader;

import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.ApplicationFrame;
import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Singleton and TimerTask: the private constructor schedules this object on its own Timer, so the
 * first getInstance call also starts the periodic run check.
 */
public class DeviceClientManager extends TimerTask
{
    private static DeviceClientManager instance;
    /**
     * Four big-endian bytes holding x and y as 16-bit values. applyRemotePosition overwrites them,
     * and connectDevice turns them into a hex int inside each session's argument string.
     */
    private byte[] cursorBytes = new byte[] {-1, -1, -1, -1};
    /**
     * The five settings below are read from the packet parsed by readSettings and written back, in
     * the same order, by createConfigFile and buildInfoPacket.
     */
    private boolean syncEnabled = true;
    private int width = 0;
    private int height = 0;
    private boolean showLocal = false;
    private int keepAliveInterval = 10;
    private int timeoutValue = 20;
    /**
     * Serialized settings object shared with every config file; it also carries the credentials
     * and the scan-state bits set by syncFlags.
     */
    private DisplaySettings sessionConfig = null;
    /**
     * Always 16 bytes once set; used as the key for finding the current port in portsById.
     */
    private byte[] dongleId = null;
    /**
     * Set by startConnection and cleared by parseDevice, so a new parse after connecting lets
     * startConnection run again.
     */
    private boolean initialized = false;
    /**
     * Static map from a device key (device id, or device id plus last dongle byte) to the
     * DeviceSession2 that groups that device's ports.
     */
    private static HashMap devicesById = new HashMap();
    /**
     * Same DeviceSession2 objects as devicesById, kept in parse order; selection, indexing and
     * trimClients all rely on this order.
     */
    private static Vector devices = new Vector();
    private Vector pendingPorts = new Vector();
    /**
     * Port bindings keyed by dongle id, filled by parseDevice and used to look up a port from an
     * incoming dongle id.
     */
    public HashMap portsById = new HashMap();
    /**
     * Every binding in device order; a binding's index from indexPorts equals its position here,
     * which moveSelection depends on.
     */
    private Vector portList = new Vector();
    /**
     * Open sessions, oldest first; connectDevice evicts from index 0 when 16 are open, and the
     * Vector is the lock for all list changes.
     */
    private final Vector clients = new Vector();
    /**
     * Background scan thread; its flags are read and written only while holding its monitor, which
     * is also needed for the notify calls.
     */
    public final AutoScanThread scanner = new AutoScanThread();
    /**
     * The scanner thread may be started only once, so every method that can start it checks and
     * sets this flag inside the same lock.
     */
    private boolean scannerStarted = false;
    /**
     * True while timed auto scan runs; setPaused and syncFlags act only in this mode.
     */
    private boolean autoScanOn = false;
    private boolean scanPaused = false;
    /**
     * True while the scan mode set by startScan is on; it decides whether port open and close
     * events show or hide the view frames.
     */
    private boolean viewMode = false;
    private boolean viewRefreshPending = false;
    private JFrame frame = null;
    /**
     * Set first in shutdown so that removing clients there does not make the main frame visible
     * again.
     */
    private boolean closing = false;
    private Timer timer;
    /**
     * The three statics below describe the session in focus; they stay -1 and null until a
     * connection succeeds and are cleared again by startScan.
     */
    private static int activeClientIndex = -1;
    private static int activePortIndex = -1;
    private static ConnectionHandler activeHandle = null;

    /**
     * Counts entries in portsById, so the result is a number of ports rather than open sessions;
     * -1 only if that public map has been set to null.
     */
    public int getClientCount()
    {
        if (this.portsById != null)
        {
            return this.portsById.size();
        }

        return -1;
    }

    public static int getActivePortIndex()
    {
        return activePortIndex;
    }

    public static int getActiveClientIndex()
    {
        return activeClientIndex;
    }

    public static ConnectionHandler getActiveHandle()
    {
        return activeHandle;
    }

    /**
     * Number of distinct device keys parsed so far; this is also the index the next new
     * DeviceSession2 receives.
     */
    public static int getDeviceCount()
    {
        return devicesById == null ? 0 : devicesById.size();
    }

    private DeviceClientManager()
    {
        this.timer = new Timer();
        this.scheduleTasks();
    }

    /**
     * Lazily creates the single instance. Creation schedules the timer task, so this must not run
     * before the frame manager exists, because run uses it.
     */
    public static DeviceClientManager getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceClientManager();
        }

        return instance;
    }

    /**
     * Re-activates every session already marked active, unless the frame manager's raiseFrame
     * reports a nonzero result, which stops the whole pass.
     */
    public void startAllClients()
    {
        if (CC2000Agent.frameManager.raiseFrame() != 0)
        {
            return;
        }

        DeviceSession client = null;
        Object[] clientKeys = null;
        DeviceSession deviceClient;
        synchronized (this.clients)
        {
            clientKeys = this.clients.toArray();
        }

        if (clientKeys == null)
        {
            return;
        }

        for (int i = 0; i < clientKeys.length; ++i)
        {
            deviceClient = (DeviceSession)clientKeys[i];
            if (deviceClient.isActive())
            {
                deviceClient.setActiveAndNotify(true, false);
            }
        }
    }

    /**
     * Applies each session's isActive state back through setActive, so the sessions update
     * themselves to match their current flag.
     */
    public void refreshClientStates()
    {
        DeviceSession client = null;
        Object[] clientKeys = null;
        DeviceSession deviceClient;
        synchronized (this.clients)
        {
            clientKeys = this.clients.toArray();
        }

        if (clientKeys == null)
        {
            return;
        }

        for (int i = 0; i < clientKeys.length; ++i)
        {
            deviceClient = (DeviceSession)clientKeys[i];
            if (deviceClient.isActive())
            {
                deviceClient.setActive(true);
            }
            else
            {
                deviceClient.setActive(false);
            }
        }
    }

    /**
     * Sends a window-size packet to the first session that accepts it and then stops. Nothing is
     * sent when the frame manager's restoreBounds returns nonzero.
     */
    public void dispatchPacket(byte[] packet, int length)
    {
        if (CC2000Agent.frameManager.restoreBounds(packet, length) != 0)
        {
            return;
        }
        Object[] clientKeys = null;
        synchronized (this.clients)
        {
            clientKeys = this.clients.toArray();
        }

        if (clientKeys == null)
        {
            return;
        }
        for (int i = 0; i < clientKeys.length; ++i)
        {
            DeviceSession client = (DeviceSession)clientKeys[i];
            if (client.sendWindowSize(packet, length))
            {
                // On Linux, and for sessions on channel 2, 4, 6 or 7, the same packet is sent a
                // second time after a 200 ms pause.
                String lowerName = System.getProperty("os.name").toLowerCase();
                boolean isLinux = false;
                if (lowerName.indexOf("linux") >= 0)
                {
                    isLinux = true;
                }

                int clientChannel = client.getChannel();
                if (clientChannel == 4 || isLinux || clientChannel == 6 || clientChannel == 7 || clientChannel == 2)
                {
                    try
                    {
                        Thread.sleep(200L);
                    }
                    catch (Exception e)
                    {
                        ;
                    }

                    client.sendWindowSize(packet, length);
                }

                return;
            }
        }
    }

    /**
     * Timer callback, every 4000 ms after a 10 ms delay, running on the Timer thread and not the
     * Swing thread.
     */
    @Override
    public void run()
    {
        DeviceSession client = null;
        Object[] clientKeys = null;
        synchronized (this.clients)
        {
            clientKeys = this.clients.toArray();
        }

        if (clientKeys == null)
        {
            return;
        }
        boolean hasActiveSession = false;
        for (int i = 0; i < clientKeys.length; ++i)
        {
            DeviceSession deviceClient = (DeviceSession)clientKeys[i];
            if (!hasActiveSession)
            {
                hasActiveSession = deviceClient.isActive();
            }

            if (deviceClient.getStatus() < 0)
            {
                ;
            }

            // Returning at the last element means any non-empty list ends here, so the frame check
            // below runs only for an empty list.
            if (i == clientKeys.length - 1)
            {
                return;
            }
        }

        // Reached only when there are no clients.
        if (!hasActiveSession && !CC2000Agent.frameManager.getMainFrame().isVisible())
        {
            CC2000Agent.frameManager.toggleVisible(true);
        }
    }

    private void scheduleTasks()
    {
        this.timer.schedule(this, 10L, 4000L);
    }

    private void reset()
    {
    }

    /**
     * Only clears the list; it does not close any session, and it always returns 0.
     */
    private int removeAllClients()
    {
        synchronized (this.clients)
        {
            DeviceSession client;
            for (int i = 0; i < this.clients.size(); ++i)
            {
                client = (DeviceSession)this.clients.elementAt(i);
            }

            this.clients.removeAllElements();
        }

        return 0;
    }

    /**
     * Writes the Java-serialized config for one port to a new temp file in AgentPaths.tempDir and
     * returns just the file name, or null on any exception. The reader must use the same field
     * order, so any change here must be mirrored on the reading side.
     */
    public String createConfigFile(PortBinding entry, String nameSeed)
    {
        DeviceSession2 client = entry.getSession();
        File tempFile = null;
        try
        {
            boolean isDirectKvm = false;
            // Ports whose optional text contains "8600" are flagged here; that flag replaces the
            // written type code and sets ConnectionInfo.enabled.
            if (entry.getPort().optionalText.indexOf("8600") >= 0)
            {
                isDirectKvm = true;
            }

            // createTempFile gives a unique name starting with "BCC" plus the random suffix that
            // connectDevice passes in, so concurrent sessions do not share a file.
            tempFile = File.createTempFile("BCC" + nameSeed, "", new File(AgentPaths.tempDir));
            String tempName = tempFile.getName();
            FileOutputStream fos = new FileOutputStream(tempFile, false);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Simulation branch: writes fixed byte arrays built in code instead of the session's
            // connection id and key pair, then the same trailing settings.
            if (CC2000Agent.simulationMode)
            {
                byte[] arr = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
                byte[] key;
                if (client.getConnectMode() == 2)
                {
                    key = "1234567890abcdef".getBytes();
                }
                else
                {
                    key = new byte[16];

                    for (int i = 0; i < key.length; ++i)
                    {
                        // Masking with 255 wraps the counter into a byte, so the 255-entry array
                        // holds the values 1 to 255 in order.
                        key[i] = (byte)(i + 1 & 255);
                    }

                    arr = new byte[255];

                    for (int i = 0; i < arr.length; ++i)
                    {
                        arr[i] = (byte)(i + 1 & 255);
                    }
                }

                oos.writeObject(key);
                oos.writeObject(arr);
                oos.writeObject(arr);
                Vector subPorts = client.getBindings();
                // The count is written before the pairs so the reader knows how many id and status
                // records follow.
                oos.writeInt(subPorts.size());
                byte[] rd = new byte[8];
                rd[0] = 3;

                for (int i = 0; i < subPorts.size(); ++i)
                {
                    oos.writeObject(((PortBinding)subPorts.elementAt(i)).getPort().portId);
                    oos.writeObject(rd);
                }

                oos.writeInt(client.getConnectMode());
                oos.writeObject("administrator");
                oos.writeObject("password");
                oos.writeObject(client.getHostName());
                // Connect modes 100 and 101 write port number 23, and every other mode writes
                // 9000.
                if (client.getConnectMode() != 100 && client.getConnectMode() != 101)
                {
                    oos.writeInt(9000);
                }
                else
                {
                    oos.writeInt(23);
                }

                // These six settings and the config object follow in the same order as in the real
                // branch below.
                oos.writeBoolean(this.syncEnabled);
                oos.writeInt(this.width);
                oos.writeInt(this.height);
                oos.writeBoolean(this.showLocal);
                oos.writeInt(this.keepAliveInterval);
                oos.writeInt(this.timeoutValue);
                oos.writeObject(this.sessionConfig);
            }
            else
            {
                oos.writeObject(client.getConnectionId());
                oos.writeObject(client.getPublicKey());
                oos.writeObject(client.getPrivateKey());
                Vector subPorts = client.getBindings();
                oos.writeInt(subPorts.size());

                PortBinding subEntry;
                for (int i = 0; i < subPorts.size(); ++i)
                {
                    subEntry = (PortBinding)subPorts.elementAt(i);
                    // Type codes 6 and 7 are compared as unsigned bytes; for those ports the
                    // dongle id is written in place of the port id.
                    if ((subEntry.getPort().typeCode[0] & 255) == 6 || (subEntry.getPort().typeCode[0] & 255) == 7)
                    {
                        oos.writeObject(subEntry.getPort().dongleId);
                    }
                    else
                    {
                        oos.writeObject(subEntry.getPort().portId);
                    }

                    oos.writeObject(subEntry.getPort().statusBytes);
                }

                AgentDevicePort selectedPort = entry.getPort();
                // Unsigned type of the chosen port, e.g. byte 0x86 gives 134 instead of -122.
                int typeCode = selectedPort.typeCode[0] & 255;
                if (isDirectKvm)
                {
                    typeCode = 8600;
                }

                oos.writeInt(typeCode);
                // Status 1 writes the port's own name and label; any other status writes the agent
                // user name and the connection id as text, with a fixed literal used when the id
                // is null.
                if (selectedPort.status[0] == 1)
                {
                    oos.writeObject(selectedPort.portName);
                    oos.writeObject(selectedPort.portLabel);
                }
                else
                {
                    oos.writeObject(AgentClient.getInstance().getUserName());
                    if (client.getConnectionId() == null)
                    {
                        oos.writeObject("1234567890abcef1");
                    }
                    else
                    {
                        oos.writeObject(new String(client.getConnectionId()));
                    }
                }

                if (selectedPort.subType[0] == 0)
                {
                    oos.writeObject(selectedPort.deviceIp);
                    // Two-byte big-endian port number, e.g. rawLength {0x23, 0x28} gives 0x2328 =
                    // 9000.
                    oos.writeInt(((selectedPort.rawLength[0] & 255) << 8) | selectedPort.rawLength[1] & 255);
                }
                else
                {
                    oos.writeObject(selectedPort.ipText);
                    oos.writeInt(((selectedPort.flags[0] & 255) << 8) | selectedPort.flags[1] & 255);
                }

                oos.writeBoolean(this.syncEnabled);
                oos.writeInt(this.width);
                oos.writeInt(this.height);
                oos.writeBoolean(this.showLocal);
                oos.writeInt(this.keepAliveInterval);
                oos.writeInt(this.timeoutValue);
                // syncFlags must run before the config is written, so the saved object holds the
                // current scan and pause bits.
                syncFlags();
                oos.writeObject(this.sessionConfig);
                ConnectionInfo connInfo = new ConnectionInfo();
                connInfo.enabled = isDirectKvm;
                connInfo.name = entry.getPort().optionalText;
                // The port's sub-type decides below which key=value string describes the route; 0
                // or any other value leaves host empty.
                connInfo.port = selectedPort.subType[0];
                connInfo.host = "";
                connInfo.addresses = new String[3];
                connInfo.addresses[0] = AgentPaths.appDir;
                connInfo.addresses[1] = AgentPaths.modeTag;
                connInfo.addresses[2] = null;
                // The third address is slot@ppid only when a parent id exists, and null otherwise.
                if (AgentClient.ppid != null)
                {
                    connInfo.addresses[2] = AgentClient.slotNumber + "@" + AgentClient.ppid;
                }

                if (connInfo.port == 1)
                {
                    // Each field pair is a host text followed by a big-endian 16-bit port, and
                    // every pair ends with ';'.
                    connInfo.host = "VCT=1;DIP=" + selectedPort.deviceIp + ";DPT=" + (((selectedPort.rawLength[0] & 255) << 8) | selectedPort.rawLength[1] & 255) + ";";
                }
                else if (connInfo.port == 2)
                {
                    connInfo.host = "VCT=2;SSIP=" + selectedPort.maskText + ";SSPT=" + (((selectedPort.reserved[0] & 255) << 8) | selectedPort.reserved[1] & 255) + ";DIP=" + selectedPort.deviceIp + ";DPT=" + (((selectedPort.rawLength[0] & 255) << 8) | selectedPort.rawLength[1] & 255) + ";";
                }
                else if (connInfo.port == 3)
                {
                    connInfo.host = "VCT=3;MSIP=" + selectedPort.reservedText + ";MSPT=" + (((selectedPort.trailer[0] & 255) << 8) | selectedPort.trailer[1] & 255) + ";SSIP=" + selectedPort.maskText + ";SSPT=" + (((selectedPort.reserved[0] & 255) << 8) | selectedPort.reserved[1] & 255) + ";DIP=" + selectedPort.deviceIp + ";DPT=" + (((selectedPort.rawLength[0] & 255) << 8) | selectedPort.rawLength[1] & 255) + ";";
                }

                oos.writeObject(connInfo);
            }

            oos.close();
            return tempName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens a new session for a binding and adds it to clients. The whole method runs under the
     * clients lock, including the 500 ms wait after an eviction. It returns null if the config
     * file cannot be written, and on any later exception it returns whatever session was built so
     * far.
     */
    private DeviceSession connectDevice(PortBinding entry, boolean forceNew)
    {
        DeviceSession client = null;
        DeviceSession2 deviceSession = entry.getSession();
        try
        {
            synchronized (this.clients)
            {
                // When 16 sessions are open and forceNew is false, the oldest session is removed
                // and given ensureInit before the new one is added.
                if (!forceNew && this.clients.size() >= 16)
                {
                    ((DeviceSession)this.clients.remove(0)).ensureInit();
                    ByteUtil.sleep(500L);
                }

                int unmappedCommandCount = AgentPaths.javaCommand.length;
                // Random suffix in the range 0 to 16777215, shared by the temp file name, the
                // session id and the argument string.
                int configSuffix = (int)(Math.random() * 1.6777216E7D);
                String[] commandArgs = new String[unmappedCommandCount + 3];
                int i;
                for (i = 0; i < unmappedCommandCount; ++i)
                {
                    commandArgs[i] = AgentPaths.javaCommand[i];
                }

                String configFileName = this.createConfigFile(entry, "" + configSuffix);
                if (configFileName == null)
                {
                    CC2000Agent.frameManager.setStatusText("Fail to connect " + deviceSession.getHostName() + " .");
                    return null;
                }

                // Argument layout: suffix-dongleHex-configPath-c-fileName-e-cursorHex; the session
                // gets this string as its launch argument.
                commandArgs[unmappedCommandCount + 1] = configSuffix + "-" + DataConversion.bytesToHex(entry.getPort().dongleId) + "-" + AgentPaths.configPath + "-c-" + configFileName + "-e-" + Integer.toHexString(ByteUtil.readInt(this.cursorBytes, 0));
                int sessionId = deviceSession.getSessionId();
                client = new DeviceSession(configSuffix, entry, deviceSession.getModeName(), sessionId, commandArgs[unmappedCommandCount + 1]);
                ((VideoWallController)VideoWallController.getInstance()).sessionId = DataConversion.hexToBytes(AppState.currentDongleId);
                ((VideoWallController)VideoWallController.getInstance()).dongleId = (byte[])deviceSession.getPortData(((VideoWallController)VideoWallController.getInstance()).sessionId).clone();
                // The session is listed before port setup, so findClient can already see it while
                // it is still connecting.
                this.clients.add(client);
                commandArgs[unmappedCommandCount + 2] = deviceSession.getHostName();
                // Sessions with the special mode name get their title from the port data and are
                // marked ready and active at once; all others switch to the port and show the
                // connecting status.
                if (deviceSession.getModeName().equals("CC2KSNClient"))
                {
                    client.updateTitleFromPort(entry.getPortData());
                }

                client.getPortCount();
                if (!deviceSession.getModeName().equals("CC2KSNClient"))
                {
                    client.changePort(entry);
                    CC2000Agent.frameManager.setStatusText("Connecting device " + deviceSession.getHostName() + " ...");
                    CC2000Agent.frameManager.setMainVisible(true);
                }
                else
                {
                    client.setReady(true);
                    client.setActive(true);
                }

                return client;
            }
        }
        catch (Exception e)
        {
            DebugUtil.logException("", e);
            return client;
        }
    }

    /**
     * Finds an open session to reuse for a binding. The preferred session wins at once. A session
     * on the same device id matches only if it shares the binding's DeviceSession2 and, when
     * secure mode is on, the same rawLength bytes; that match ends the search.
     */
    private DeviceSession findClient(PortBinding entry, DeviceSession preferred)
    {
        DeviceSession match = null;
        synchronized (this.clients)
        {
            for (int i = 0; i < this.clients.size(); ++i)
            {
                DeviceSession client = (DeviceSession)this.clients.elementAt(i);
                if (preferred != null && client == preferred)
                {
                    return client;
                }

                PortBinding otherEntry = client.getPort();
                if (ByteKey.bytesEqual(otherEntry.getPort().deviceId, entry.getPort().deviceId))
                {
                    if ((!otherEntry.getSession().usesSecureMode() || ByteKey.bytesEqual(otherEntry.getPort().rawLength, entry.getPort().rawLength)) && otherEntry.getSession() == entry.getSession())
                    {
                        match = client;
                        break;
                    }
                }
                else if (client.getClientType().equals(entry.getSession().getModeName()) && (otherEntry.getSession().getSessionState() <= 0))
                {
                    match = client;
                }
            }

            // A match that is not ready is dropped from the list and given ensureInit, and null is
            // returned so the caller opens a fresh session.
            if (match != null && !match.isReady())
            {
                this.clients.remove(match);
                match.ensureInit();
                match = null;
            }

            return match;
        }
    }

    /**
     * Returns the device after current in parse order, or null when current is last or not listed;
     * selectPort wraps null back to the first device.
     */
    private DeviceSession2 nextDevice(Object current)
    {
        int index = devices.indexOf(current);
        if (index < 0)
        {
            return null;
        }
        else
        {
            ++index;
            return index < devices.size() ? (DeviceSession2)devices.elementAt(index) : null;
        }
    }

    /**
     * Parses one port record at offsetRef[0], which is moved forward by the parse, and files it
     * under its dongle id and device key. It returns -1 without reading once the offset has
     * reached maxOffset, and 0 after one record.
     */
    public int parseDevice(byte[] data, int[] offsetRef, int maxOffset)
    {
        // A new parse after startConnection clears the initialized flag, so the next
        // startConnection rebuilds the connection.
        if (this.initialized)
        {
            this.reset();
            this.initialized = false;
        }

        int startOffset = offsetRef[0];
        if (offsetRef[0] >= maxOffset)
        {
            offsetRef[0] = startOffset;
            return -1;
        }
        else
        {
            AgentDevicePort port = new AgentDevicePort();
            port.parse(data, offsetRef, maxOffset);
            PortBinding entry = new PortBinding(port, null);
            portsById.put(new ByteKey(port.dongleId), entry);
            ByteKey deviceKey = new ByteKey(port.deviceId);
            // Special keying needs the optional text to contain one of two model tags and a type
            // byte of at least 100; as a signed byte that means 100 to 127.
            if (entry.getPort().optionalText.indexOf("KN1000") < 0 && entry.getPort().optionalText.indexOf("CN8000") < 0 || (port.typeCode[0] < 100))
            {
                ;
            }
            else
            {
                // These models are keyed per device and last dongle byte.
                byte[] keyWithType = new byte[port.deviceId.length + 1];
                System.arraycopy(port.deviceId, 0, keyWithType, 0, port.deviceId.length);
                // Appending the last dongle byte splits such a device into one group per value,
                // e.g. device id {a,b} with dongle ending 0x05 becomes key {a,b,0x05}.
                keyWithType[keyWithType.length - 1] = port.dongleId[port.dongleId.length - 1];
                deviceKey = new ByteKey(keyWithType);
            }

            DeviceSession2 deviceSession = (DeviceSession2)devicesById.get(deviceKey);
            if (deviceSession == null)
            {
                // The new device's index is the map size before insertion, so indexes are 0, 1, 2
                // in first-seen order.
                int idx = devicesById.size();
                deviceSession = new DeviceSession2(port.deviceId, port.typeCode[0] & 255, idx);
                devicesById.put(deviceKey, deviceSession);
                devices.add(deviceSession);
            }

            deviceSession.addBinding(entry);
            entry.setSession(deviceSession);
            return 0;
        }
    }

    /**
     * Copies at most 16 bytes into a 16-byte buffer that is reused; a shorter id overwrites only
     * its own length and leaves the rest from the previous id.
     */
    public void setDongleId(byte[] newDongleId)
    {
        if (this.dongleId == null)
        {
            this.dongleId = new byte[16];
        }

        int ct = newDongleId.length < 16 ? newDongleId.length : 16;
        System.arraycopy(newDongleId, 0, this.dongleId, 0, ct);
    }

    /**
     * Returns every device with the current one first and the rest in parse order, e.g. [A, B, C]
     * with B current gives [B, A, C]. Needs at least one parsed device.
     */
    public DeviceSession2[] getDevices()
    {
        DeviceSession2[] sorted = new DeviceSession2[devices.size()];
        sorted[0] = this.getCurrentDevice();
        int pos = 1;

        for (int i = 0; i < devices.size(); ++i)
        {
            if ((DeviceSession2)devices.elementAt(i) != sorted[0])
            {
                sorted[pos++] = (DeviceSession2)devices.elementAt(i);
            }
        }

        return sorted;
    }

    /**
     * Looks up the port for the stored dongle id and falls back to the first binding of the first
     * device when there is no entry for it.
     */
    public PortBinding getCurrentPortEntry()
    {
        PortBinding found = (PortBinding)this.portsById.get(new ByteKey(this.dongleId));
        if (found == null)
        {
            found = (PortBinding)((DeviceSession2)devices.elementAt(0)).getBindings().elementAt(0);
        }

        return found;
    }

    public byte[] getCurrentDongleId()
    {
        PortBinding entry = this.getCurrentPortEntry();
        return entry.getPort().dongleId;
    }

    public DeviceSession2 getCurrentDevice()
    {
        PortBinding entry = this.getCurrentPortEntry();
        return entry.getSession();
    }

    public Vector getDeviceList()
    {
        return devices;
    }

    public Vector getPortList()
    {
        return portList;
    }

    /**
     * Creates the shared settings object on first use so screen settings can be stored before any
     * packet is read.
     */
    public void setScreenSettings(ToolBarState settings)
    {
        if (this.sessionConfig == null)
        {
            this.sessionConfig = new DisplaySettings();
        }

        this.sessionConfig.screen = settings;
    }

    /**
     * The username and password are kept in the title and label fields of the shared settings,
     * which then travel in every config file.
     */
    public void setCredentials(String username, String password)
    {
        if (this.sessionConfig == null)
        {
            this.sessionConfig = new DisplaySettings();
        }

        this.sessionConfig.title = username;
        this.sessionConfig.label = password;
    }

    /**
     * Runs once per parse: numbers all ports, drops the client list, applies the current port's
     * credentials and connects it, then brings the new session's window to the front unless its
     * device uses the special mode name.
     */
    public void startConnection()
    {
        if (!this.initialized)
        {
            this.indexPorts();
            this.initialized = true;
            this.removeAllClients();
            PortBinding entry = this.getCurrentPortEntry();
            this.setDevicePort(entry.getPort());
            DeviceSession client = this.connectDevice(entry, false);
            if (client != null)
            {
                activeClientIndex = client.getDeviceIndex();
                activePortIndex = entry.getIndex();
                activeHandle = client.getClientHandleObject();
                client.setReady(true);
                // handleClosed hides the view frames and the main frame unless view mode is on, so
                // only the session window stays visible.
                this.handleClosed(entry.getPortData());
                if (!DeviceSession2.findById(activeClientIndex).getModeName().equals("CC2KSNClient"))
                {
                    DeviceConnector connector = entry.getSession().getConnector();
                    // Connection type 2 moves the window out of view-only mode before it is
                    // raised.
                    if (connector.getChannel().getConnectionType() == 2)
                    {
                        connector.getSession().getWindow().setViewOnly(false);
                        DebugUtil.logMessage("switch2RemoteView");
                    }

                    ApplicationFrame frame = entry.getSession().getConnector().getSession().getWindow();
                    frame.setFocusable(true);
                    frame.setFocusableWindowState(true);
                    // Turning always-on-top on and off again raises the window above other
                    // applications without keeping it pinned.
                    frame.setAlwaysOnTop(true);
                    frame.toFront();
                    frame.setAlwaysOnTop(false);
                }
            }
        }
    }

    /**
     * Gives each binding a running index in device order and appends it to portList, e.g. two
     * ports on A and three on B get 0 to 4.
     */
    private void indexPorts()
    {
        int nextIndex = 0;

        for (int i = 0; i < devices.size(); ++i)
        {
            Vector bindings = ((DeviceSession2)devices.elementAt(i)).getBindings();

            for (int j = 0; j < bindings.size(); ++j)
            {
                PortBinding entry = (PortBinding)bindings.elementAt(j);
                entry.setIndex(nextIndex);
                portList.add(entry);
                ++nextIndex;
            }
        }
    }

    /**
     * Connects the port for an incoming dongle id, preferring the requesting session; returns -1
     * when no port has that id.
     */
    public int connectByDongleId(byte[] dongleId, DeviceSession requestingClient)
    {
        PortBinding entry = (PortBinding)this.portsById.get(new ByteKey(dongleId));
        if (entry == null)
        {
            return -1;
        }
        else
        {
            this.connectPort(entry, requestingClient);
            return 0;
        }
    }

    /**
     * Hides the main frame and leaves full screen, then hides the frame of the session that was in
     * focus for two client types, and finally activates the new session.
     */
    private void switchClient(DeviceSession newClient, Vector clientsSnapshot)
    {
        CC2000Agent.frameManager.setMainVisible(false);
        CC2000Agent.frameManager.setFullScreen(false);
        for (int i = 0; i < clientsSnapshot.size(); ++i)
        {
            DeviceSession client = (DeviceSession)clientsSnapshot.elementAt(i);
            if (client != newClient && client.getDeviceIndex() == getActiveClientIndex())
            {
                int clientIndex = client.getDeviceIndex();
                if (client.getClientType().equals("CC2K4140R1Client") || client.getClientType().equals("CC2KIP8000Client"))
                {
                    ApplicationFrame frm = ApplicationFrame.findInstance(clientIndex);
                    if (frm != null)
                    {
                        frm.setVisible(false);
                        this.updateView(false);
                        client.setActive(false);
                    }
                }
                else if (client.getClientType().equals("CC2KSNClient"))
                {
                    ;
                }
            }
        }
        newClient.setActive(true);
    }

    /**
     * Focuses a port, reusing an open session when findClient finds one and otherwise opening a
     * new one. While the scanner's autoScanEnabled flag is set, the port is attached quietly
     * without switching windows; otherwise the view switches to it. The active index and handle
     * statics are updated in both cases, and the result is always 0.
     */
    private int connectPort(PortBinding entry, DeviceSession preferred)
    {
        boolean autoScanEnabled;
        synchronized (this.scanner)
        {
            autoScanEnabled = this.scanner.autoScanEnabled;
        }

        DeviceSession client = this.findClient(entry, preferred);
        // The snapshot taken before any new session is added lets switchClient see which sessions
        // were already showing.
        Vector clientsSnapshot = (Vector)this.clients.clone();
        if (client == null)
        {
            DeviceSession client2 = this.connectDevice(entry, false);
            if (client2 != null)
            {
                client2.setReady(true);
                if (autoScanEnabled)
                {
                    client2.attachPort(entry);
                }
                else
                {
                    this.switchClient(client2, clientsSnapshot);
                }

                activeClientIndex = client2.getDeviceIndex();
                activePortIndex = entry.getIndex();
                activeHandle = client2.getClientHandleObject();
                if (!DeviceSession2.findById(activeClientIndex).getModeName().equals("CC2KSNClient") && !autoScanEnabled)
                {
                    entry.getSession().getConnector().getSession().getWindow().toFront();
                }
            }
        }
        else
        {
            client.applySettings();

            byte[] connectionSessionKey = ((VideoWallController)VideoWallController.getInstance()).sessionId;
            byte[] connectionDongleId = ((VideoWallController)VideoWallController.getInstance()).dongleId;
            byte[] entryDongleId = entry.getPort().toDevicePort().dongleId;
            byte[] entryCharId = entry.getPort().toDevicePort().portId;
            // Writes the port's 16-byte dongle id and 8-byte port id into the controller arrays
            // that connectDevice filled in.
            System.arraycopy(entryDongleId, 0, connectionSessionKey, 0, 16);
            System.arraycopy(entryCharId, 0, connectionDongleId, 0, 8);
            if (autoScanEnabled)
            {
                client.attachPort(entry);
                activeClientIndex = client.getDeviceIndex();
                activePortIndex = entry.getIndex();
                activeHandle = client.getClientHandleObject();
            }
            else
            {
                client.changePort(entry);
                // The switch is skipped when the reused session is already in focus, so the same
                // window is not hidden and shown again.
                if (client.getDeviceIndex() != activeClientIndex)
                {
                    this.switchClient(client, clientsSnapshot);
                }

                activeClientIndex = client.getDeviceIndex();
                activePortIndex = entry.getIndex();
                activeHandle = client.getClientHandleObject();
                if (!DeviceSession2.findById(activeClientIndex).getModeName().equals("CC2KSNClient") && !autoScanEnabled)
                {
                    entry.getSession().getConnector().getSession().getWindow().toFront();
                }
            }
        }

        return 0;
    }

    /**
     * Closes everything in a fixed order: set the closing flag, save the mode, delete the temp
     * file, stop the timer, disconnect the agent, remove all sessions, dispose frames, then exit.
     * Any exception is printed and the process still exits with 0.
     */
    public void shutdown()
    {
        try
        {
            this.closing = true;
            CCModeStore.saveMode(OSDToolBar.sharedSettings);
            this.deleteTempFile();
            this.timer.cancel();
            if (AgentClient.getInstance() != null)
            {
                AgentClient.getInstance().disconnect();
            }

            synchronized (this.clients)
            {
                Object[] clientSnapshot = this.clients.toArray();
                DeviceSession client;
                for (int j = 0; j < clientSnapshot.length; ++j)
                {
                    client = (DeviceSession)clientSnapshot[j];
                    this.removeClient(client);
                }
            }

            CC2000Agent.frameManager.disposeAll();
            // When the agent reports a paused state, a closing notice is shown on the main frame
            // before exiting.
            if (AgentClient.getInstance() != null && AgentClient.getInstance().isPaused())
            {
                CC2000Agent.frameManager.getMainFrame().setVisible(true);
                CC2000Agent.frameManager.setStatusText("System Closed!");
                JOptionPane.showMessageDialog(CC2000Agent.frameManager.getMainFrame(), "Connection is closed by server.", "Message", JOptionPane.WARNING_MESSAGE, ImageLoader.loadImageIcon("logo.jpg"));
            }

            CC2000Agent.log("exit");
            AppLauncher.exit(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLauncher.exit(0);
        }
    }

    /**
     * Passes the macro model to every active session; returns 0, or -1 only if the array copy were
     * null.
     */
    public int sendCommand(MacroData macro)
    {
        DeviceSession client = null;
        Object[] clientKeys = null;
        synchronized (this.clients)
        {
            clientKeys = this.clients.toArray();
        }

        if (clientKeys == null)
        {
            return -1;
        }
        else
        {
            for (int i = 0; i < clientKeys.length; ++i)
            {
                client = (DeviceSession)clientKeys[i];
                if (client.isActive())
                {
                    client.applyMacroModel(macro);
                }
            }

            return 0;
        }
    }

    /**
     * Removes a session. If it was active and the app is not closing, the main frame is shown when
     * no other active session remains.
     */
    public void removeClient(DeviceSession client)
    {
        synchronized (this.clients)
        {
            this.clients.remove(client);
            if (!this.closing && client.isActive())
            {
                Object[] clientKeys = this.clients.toArray();
                boolean hasActiveClient = false;

                for (int i = 0; i < clientKeys.length; ++i)
                {
                    hasActiveClient = ((DeviceSession)clientKeys[i]).isActive();
                    if (hasActiveClient)
                    {
                        break;
                    }
                }

                if (!hasActiveClient)
                {
                    CC2000Agent.frameManager.setMainVisible(true);
                }
            }
        }
    }

    /**
     * Deletes the file named by AgentPaths.configPath in the temp directory; a failure is only
     * logged.
     */
    public void deleteTempFile()
    {
        try
        {
            File tempFile = new File(AgentPaths.tempDir, AgentPaths.configPath);
            tempFile.delete();
        }
        catch (Exception e)
        {
            CC2000Agent.log("Close System.");
        }
    }

    /**
     * Makes room so that desiredCount devices, starting at desiredStartIndex in parse order, can
     * each have a session within the 16 limit. desiredStartIndex + desiredCount must not exceed
     * the device count. It returns -1 when more than 16 are asked for, and 0 otherwise.
     */
    public int trimClients(int desiredStartIndex, int desiredCount)
    {
        if (desiredCount > 16)
        {
            return -1;
        }
        else
        {
            synchronized (this.clients)
            {
                int currentCount = this.clients.size();
                boolean[] keep = new boolean[currentCount];

                for (int i = 0; i < currentCount; ++i)
                {
                    keep[i] = false;
                }

                int alreadyExistingCount = 0;
                DeviceSession2 targetDevice;
                DeviceSession existingClient;
                for (int i = 0; i < desiredCount; ++i)
                {
                    targetDevice = (DeviceSession2)devices.elementAt(i + desiredStartIndex);
                    existingClient = this.findClientFor(targetDevice);
                    if (existingClient != null)
                    {
                        // keep is indexed by position in clients; the removal loop below uses a
                        // snapshot taken before any removal, so those positions stay aligned.
                        int existingIndex = this.clients.indexOf(existingClient);
                        if (existingIndex < 0)
                        {
                            CC2000Agent.log("Strange client not in the list.");
                        }
                        else
                        {
                            keep[existingIndex] = true;
                            ++alreadyExistingCount;
                        }
                    }
                }

                // Sessions needed after adding the missing ones, e.g. 14 open, 5 wanted, 2 already
                // open gives 17, so one unkept session is removed.
                int required = currentCount + (desiredCount - alreadyExistingCount);
                CC2000Agent.log("clientsNeeded = " + required);
                if (required > 16)
                {
                    int toRemove = required - 16;
                    int removed = 0;
                    Object[] clientKeys = this.clients.toArray();

                    // Unkept sessions go in list order, oldest first, until enough have been
                    // removed.
                    for (int j = 0; j < clientKeys.length; ++j)
                    {
                        if (!keep[j])
                        {
                            CC2000Agent.log("remove: " + j);
                            this.clients.remove(clientKeys[j]);
                            ((DeviceSession)clientKeys[j]).ensureInit();
                            ++removed;
                            if (removed >= toRemove)
                            {
                                break;
                            }
                        }
                    }
                }

                return 0;
            }
        }
    }

    /**
     * Returns the session for a device, or opens one on its first binding. forceNew skips the
     * 16-session eviction, so room must already have been made.
     */
    public DeviceSession getClientFor(DeviceSession2 device)
    {
        DeviceSession session = this.findClientFor(device);
        if (session == null)
        {
            session = this.connectDevice((PortBinding)device.getBindings().elementAt(0), true);
        }

        return session;
    }

    /**
     * Returns the first session whose port has this device id, or null if none.
     */
    public DeviceSession findClientFor(DeviceSession2 device)
    {
        DeviceSession match = null;
        synchronized (this.clients)
        {
            for (int i = 0; i < this.clients.size(); ++i)
            {
                DeviceSession client = (DeviceSession)this.clients.elementAt(i);
                if (ByteKey.bytesEqual(client.getPort().getPort().deviceId, device.getDeviceKey()))
                {
                    match = client;
                    break;
                }
            }

            return match;
        }
    }

    /**
     * Steps to the next port: the next binding on the same device, else the first binding of the
     * next device, wrapping to the first device. With one device it wraps to that device's first
     * binding. Null starts at the first device.
     */
    public PortBinding selectPort(PortBinding currentEntry)
    {
        PortBinding nextEntry = null;
        if (currentEntry != null)
        {
            nextEntry = currentEntry.getSession().getNextBinding(currentEntry);
        }

        if (nextEntry == null)
        {
            if (devices.size() <= 1)
            {
                nextEntry = (PortBinding)((DeviceSession2)devices.elementAt(0)).getBindings().elementAt(0);
            }
            else
            {
                DeviceSession2 nextDevice = null;
                if (currentEntry != null)
                {
                    nextDevice = this.nextDevice(currentEntry.getSession());
                }

                if (nextDevice == null)
                {
                    nextDevice = (DeviceSession2)devices.elementAt(0);
                }

                nextEntry = (PortBinding)nextDevice.getBindings().elementAt(0);
            }
        }

        // Credentials must be set before connecting, because connectPort may write a new config
        // file that includes them.
        this.setDevicePort(nextEntry.getPort());
        this.connectPort(nextEntry, (DeviceSession)null);
        return nextEntry;
    }

    /**
     * Stores the port's username and password; when a username exists, only the text before the
     * first comma is kept, e.g. "abc,def" gives "abc".
     */
    public void setDevicePort(DevicePort device)
    {
        String username = device.userName;
        String credentials;
        String password;
        if (username == null)
        {
            password = device.password;
        }
        else
        {
            password = device.password;
            if (password != null)
            {
                credentials = password;
                String[] split = credentials.split(",");
                password = split[0];
            }
        }

        this.setCredentials(username, password);
    }

    /**
     * Turns timed auto scan on or off and starts the scanner thread on first use. The interval is
     * the session's value in seconds, default 5, passed on in milliseconds.
     */
    public void setScanning(boolean autoScan)
    {
        if (this.autoScanOn == autoScan)
        {
            return;
        }

        this.autoScanOn = autoScan;
        this.scanPaused = false;
        this.viewMode = false;
        synchronized (this.scanner)
        {
            if (!this.scannerStarted)
            {
                this.scanner.start();
                this.scannerStarted = true;
            }

            if (autoScan)
            {
                this.scanner.signaled = true;
                this.scanner.stopped = false;
                this.scanner.setCurrentPort((PortBinding)null);
                int scanInterval = 5;
                if (AgentClient.getInstance().sessionInfo != null)
                {
                    scanInterval = AgentClient.getInstance().sessionInfo.scanInterval.get();
                }

                this.scanner.setScanInterval(scanInterval * 1000);
                // notify wakes a scanner thread waiting on its own monitor; it is legal here only
                // because this block holds that monitor.
                this.scanner.notify();
                DebugUtil.logMessage(String.format("start auto scan interval:%d", Integer.valueOf(scanInterval)));
            }
            else
            {
                this.scanner.signaled = false;
            }

            // autoScanEnabled is cleared in both branches, so connectPort takes its switching path
            // while this mode is on.
            this.scanner.autoScanEnabled = false;
        }
    }

    /**
     * Moves the scanner's current port by delta with wraparound in view mode, e.g. index 2, delta
     * -3, five ports gives -1, corrected to 4.
     */
    public void moveSelection(int delta)
    {
        if (this.viewMode)
        {
            synchronized (this.scanner)
            {
                int newIndex = (this.scanner.getCurrentPort().getIndex() + delta) % portList.size();
                if (newIndex < 0)
                {
                    newIndex += portList.size();
                }

                // These clamps keep the index in range even if delta makes the sum negative past
                // one wrap.
                if (newIndex < 0)
                {
                    newIndex = 0;
                }

                if (newIndex >= portList.size())
                {
                    newIndex = portList.size() - 1;
                }

                PortBinding nextEntry = (PortBinding)portList.elementAt(newIndex);
                this.scanner.setCurrentPort(nextEntry);
            }
        }
    }

    /**
     * Changes view mode only when it differs, and always restarts the scan from no current port.
     */
    public void setViewMode(boolean enabled)
    {
        if (this.viewMode == enabled)
        {
            return;
        }

        this.viewRefreshPending = false;
        this.startScan(enabled, true, (PortBinding)null);
    }

    /**
     * Clears the focused-session statics and starts or stops the view scan, which steps every
     * 60000 ms. autoScanEnabled follows includeHost, so connectPort attaches ports without
     * switching while the scan runs.
     */
    public void startScan(boolean includeHost, boolean interruptCurrent, PortBinding anchor)
    {
        activeClientIndex = -1;
        activePortIndex = -1;
        activeHandle = null;

        this.viewMode = includeHost;
        this.scanPaused = false;
        this.autoScanOn = false;
        synchronized (this.scanner)
        {
            if (!this.scannerStarted)
            {
                this.scanner.start();
                this.scannerStarted = true;
            }

            if (includeHost)
            {
                // The scanner is woken only if it was not already signaled, so a running scan is
                // not advanced early.
                boolean wasRunning = this.scanner.signaled;
                this.scanner.signaled = true;
                this.scanner.stopped = false;
                // interruptCurrent resets the current port; otherwise a non-null anchor becomes
                // the scan's starting port.
                if (interruptCurrent)
                {
                    this.scanner.setCurrentPort((PortBinding)null);
                }
                else if (anchor != null)
                {
                    this.scanner.setCurrentPort(anchor);
                }

                this.scanner.setScanInterval(60000);
                if (!wasRunning)
                {
                    this.scanner.notify();
                }
            }
            else
            {
                this.scanner.signaled = false;
            }

            this.scanner.autoScanEnabled = includeHost;
        }
    }

    /**
     * Pauses or resumes auto scan and wakes the scanner so it sees the change; does nothing
     * outside auto scan mode.
     */
    public void setPaused(boolean pause)
    {
        if (!this.autoScanOn)
        {
            return;
        }
        else
        {
            synchronized (this.scanner)
            {
                if (!this.scannerStarted)
                {
                    this.scanner.start();
                    this.scannerStarted = true;
                }

                this.scanner.stopped = pause;
                this.scanPaused = pause;
                this.scanner.notify();
            }
        }
    }

    /**
     * Outside view mode a closed port hides the view frames and the main frame; in view mode it
     * leaves them as they are.
     */
    public void handleClosed(byte[] portId)
    {
        if (this.autoScanOn)
        {
            synchronized (this.scanner)
            {
                if (this.scannerStarted && this.scanner.signaled)
                {
                }
            }
        }

        if (!this.viewMode)
        {
            this.updateView(false);
            CC2000Agent.frameManager.setMainVisible(false);
        }
    }

    /**
     * In view mode an opened port wakes a signaled scanner, shows the view frames, and marks a
     * refresh pending for later updateView calls.
     */
    public void handleOpen(byte[] portId)
    {
        if (this.viewMode)
        {
            synchronized (this.scanner)
            {
                if (this.scannerStarted)
                {
                    if (this.scanner.signaled)
                    {
                        this.scanner.notify();
                    }
                }
            }

            this.updateView(true);
            this.viewRefreshPending = true;
        }
    }

    /**
     * Builds a type-3 macro request: which 0 uses the agent's macro list with flag 0, and any
     * other value uses the user macro list with flag 1.
     */
    public Object buildMacro(byte which)
    {
        MacroStep macroSteps = new MacroStep();
        if (which == 0)
        {
            macroSteps.type = 3;
            macroSteps.flag = 0;
            macroSteps.chunks = AgentClient.getInstance().getMacroList();
        }
        else
        {
            macroSteps.type = 3;
            macroSteps.flag = 1;
            macroSteps.chunks = AgentClient.getInstance().getUsrMacroList();
        }

        return macroSteps;
    }

    public int sendPrimaryMacro()
    {
        MacroStep macroSteps = new MacroStep();
        macroSteps.type = 3;
        macroSteps.flag = 0;
        macroSteps.chunks = AgentClient.getInstance().getMacroList();
        return this.dispatchMacro(macroSteps);
    }

    public int sendSecondaryMacro()
    {
        MacroStep macroSteps = new MacroStep();
        macroSteps.type = 3;
        macroSteps.flag = 1;
        macroSteps.chunks = AgentClient.getInstance().getUsrMacroList();
        return this.dispatchMacro(macroSteps);
    }

    /**
     * Gives the text to every active session through setLastTag.
     */
    public int sendText(String text)
    {
        DeviceSession client = null;
        Object[] clientKeys = null;
        synchronized (this.clients)
        {
            clientKeys = this.clients.toArray();
        }

        if (clientKeys == null)
        {
            return -1;
        }
        else
        {
            for (int i = 0; i < clientKeys.length; ++i)
            {
                client = (DeviceSession)clientKeys[i];
                if (client.isActive())
                {
                    client.setLastTag(text);
                }
            }

            return 0;
        }
    }

    /**
     * Sends the macro steps to every active session, the shared path for both macro lists.
     */
    private int dispatchMacro(MacroStep macroSteps)
    {
        DeviceSession client = null;
        Object[] clientKeys = null;
        synchronized (this.clients)
        {
            clientKeys = this.clients.toArray();
        }

        if (clientKeys == null)
        {
            return -1;
        }
        else
        {
            for (int i = 0; i < clientKeys.length; ++i)
            {
                client = (DeviceSession)clientKeys[i];
                if (client.isActive())
                {
                    client.applyMacro(macroSteps);
                }
            }

            return 0;
        }
    }

    /**
     * Sends a macro through the agent client; if the object is not a MacroStep or the send throws,
     * the error is logged and 0 is returned.
     */
    public int runMacro(Object macro)
    {
        int result = 0;

        try
        {
            MacroStep macroSteps = (MacroStep)macro;
            result = AgentClient.getInstance().sendMacro(macroSteps);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ByteUtil.logError(e);
        }

        return result;
    }

    public boolean isViewMode()
    {
        return this.viewMode;
    }

    /**
     * Passes the pending-refresh flag so the frame manager knows whether the view was opened by a
     * port event.
     */
    public void updateView(boolean showView)
    {
        CC2000Agent.frameManager.showFrames(showView, this.viewRefreshPending);
    }

    /**
     * Reads four big-endian bytes into cursorBytes and moves the frame, e.g. {0x01, 0x2C, 0x00,
     * 0xC8} gives x 300 and y 200. The high bytes are not masked, so a high byte of 0x80 or more
     * gives a negative coordinate.
     */
    public void applyRemotePosition(byte[] payload, int offset)
    {
        System.arraycopy(payload, offset, this.cursorBytes, 0, 4);
        byte[] pos = this.cursorBytes;
        if (pos != null)
        {
            int x = (pos[0] << 8) + (pos[1] & 255);
            int y = (pos[2] << 8) + (pos[3] & 255);
            CC2000Agent.frameManager.setPosition(x, y);
        }
    }

    /**
     * Encodes the frame location as four big-endian bytes, e.g. x 300 gives 0x01, 0x2C; the
     * default root frame reports 65535 for both, encoded as all 0xFF.
     */
    public byte[] getCursorPosition()
    {
        Point point = null;
        if (CC2000Agent.frameManager.useDefaultRootFrame)
        {
            point = new Point(65535, 65535);
        }
        else
        {
            point = CC2000Agent.frameManager.getLocation();
        }

        byte[] data = new byte[4];
        data[0] = (byte)(point.x >> 8 & 255);
        data[1] = (byte)(point.x & 255);
        data[2] = (byte)(point.y >> 8 & 255);
        data[3] = (byte)(point.y & 255);
        return data;
    }

    public void loadSettings(byte[] data, int offset)
    {
        this.readSettings(data, offset, false);
    }

    /**
     * Reads the 10-byte settings block (sync flag, width, height, show-local flag, keep-alive,
     * timeout) followed by the serialized settings object. offset must point at the sync flag;
     * buildInfoPacket writes the cursor bytes before it. If deserialization fails, the earlier
     * settings object is kept.
     */
    public void readSettings(byte[] data, int offset, boolean applyWindowBounds)
    {
        // The stored mode is reloaded before parsing, so the toolbar settings are current for this
        // packet.
        OSDToolBar.sharedSettings = CCModeStore.loadMode(false);
        this.syncEnabled = data[offset] != 0;
        ++offset;
        this.width = ByteUtil.readShort(data, offset);
        offset += 2;
        this.height = ByteUtil.readShort(data, offset);
        offset += 2;
        this.showLocal = data[offset] != 0;
        ++offset;
        this.keepAliveInterval = ByteUtil.readShort(data, offset);
        offset += 2;
        this.timeoutValue = ByteUtil.readShort(data, offset);
        offset += 2;

        try
        {
            this.sessionConfig = (DisplaySettings)DataConversion.deserialize(data, offset, data.length - offset);
            if (applyWindowBounds)
            {
                CC2000Agent.frameManager.setBounds(this.sessionConfig.originX, this.sessionConfig.originY, this.sessionConfig.width, this.sessionConfig.height);
                CC2000Agent.frameManager.applyConfig(this.sessionConfig);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the scan state in the quality bits: bit 0 means auto scan on and bit 1 means paused,
     * e.g. on and paused gives 3. Turning scan off clears only bit 0, so bit 1 keeps its last
     * value.
     */
    private void syncFlags()
    {
        if (this.sessionConfig != null)
        {
            if (this.autoScanOn)
            {
                this.sessionConfig.quality |= 1;
                if (this.scanPaused)
                {
                    this.sessionConfig.quality |= 2;
                }
                else
                {
                    this.sessionConfig.quality &= -3;
                }
            }
            else
            {
                this.sessionConfig.quality &= -2;
            }

        }
    }

    /**
     * Serializes the shared settings after syncing the scan bits; returns null if serialization
     * throws.
     */
    public byte[] serializeData()
    {
        DisplaySettings cfg = this.sessionConfig;
        this.syncFlags();
        byte[] result = null;

        try
        {
            result = DataConversion.serialize(cfg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a 14-byte header (4 cursor bytes, sync flag, width, height, show-local flag,
     * keep-alive, timeout, with shorts stored in 2 bytes) followed by the serialized settings.
     * readSettings reads the same layout starting after the cursor bytes. Returns null if
     * serialization fails.
     */
    public byte[] buildInfoPacket()
    {
        int dstPos = 0;
        byte[] header = new byte[14];
        byte[] cursorPos = this.getCursorPosition();
        System.arraycopy(cursorPos, 0, header, dstPos, 4);
        dstPos += 4;
        boolean flag = false;
        if (this.syncEnabled)
        {
            flag = true;
        }

        header[dstPos] = (byte)(flag ? 1 : 0);
        ++dstPos;
        ByteUtil.putShort(header, dstPos, (short)this.width);
        dstPos += 2;
        ByteUtil.putShort(header, dstPos, (short)this.height);
        dstPos += 2;
        flag = false;
        if (this.showLocal)
        {
            flag = true;
        }

        header[dstPos] = (byte)(flag ? 1 : 0);
        ++dstPos;
        ByteUtil.putShort(header, dstPos, (short)this.keepAliveInterval);
        dstPos += 2;
        ByteUtil.putShort(header, dstPos, (short)this.timeoutValue);
        dstPos += 2;
        // cfg is the same object syncFlags changes, so the serialized body still carries the
        // updated scan bits.
        DisplaySettings cfg = this.sessionConfig;
        this.syncFlags();
        byte[] result = null;

        try
        {
            byte[] body = DataConversion.serialize(cfg);
            result = new byte[body.length + header.length];
            System.arraycopy(header, 0, result, 0, header.length);
            System.arraycopy(body, 0, result, header.length, body.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the dongle id of the first port whose port id starts with typeHint and whose device
     * host equals ipAddr. When nothing matches, the miss is logged and a new 16-byte array is
     * returned instead of null.
     */
    public byte[] findDongleIdByIp(String ipAddr, byte[] typeHint)
    {
        Iterator iter = portList.iterator();

        PortBinding entry;
        do
        {
            if (!iter.hasNext())
            {
                DebugUtil.logMessage(String.format("can't find cc dongle id by ip:%s, port id : %s, ", ipAddr, DevicePort.formatId(typeHint)));
                return new byte[16];
            }

            entry = (PortBinding)iter.next();
        }
        while (!ByteKey.hasPrefix(entry.getPort().portId, typeHint) || !entry.getSession().getHostName().equals(ipAddr));

        return entry.getPort().dongleId;
    }

    /**
     * Returns the port data of the first port that DevicePort.dongleIdEquals matches; a miss is
     * logged and returns a new 16-byte array.
     */
    public byte[] findDongleIdByDevice(byte[] dongleId)
    {
        Iterator iter = portList.iterator();

        PortBinding entry;
        do
        {
            if (!iter.hasNext())
            {
                DebugUtil.logMessage(String.format("can't find cc dongle id by device dongle id : %s", DevicePort.formatId(dongleId)));
                return new byte[16];
            }

            entry = (PortBinding)iter.next();
        }
        while (!DevicePort.dongleIdEquals(entry.getPortData(), dongleId));

        return entry.getPortData();
    }
}
