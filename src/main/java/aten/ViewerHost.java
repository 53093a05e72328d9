/*
 * Joins a terminal viewer to the device-agent layer and the on-screen toolbar as a lazily created
 * singleton. startSession copies in the session key and cookie, stops the viewer, loads and
 * launches the port's session, then restarts the viewer; getSessionInfo hands those bytes back.
 * invoke(1) builds the UI: the key filter, the overlays in the top frame's layered pane, the
 * on-screen keyboard, the toolbar and the window placement. showWindow and getPosition exchange
 * window positions as four big-endian bytes, where 0xFFFF/0xFFFF means undecorated full screen.
 * Toolbar commands arrive through init, and on-screen keyboard events are redispatched to the
 * viewer's focused component.
 */
package aten;

import aten.CC2000Agent.AgentPaths;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession2;
import aten.CC2000Agent.DeviceSession;
import aten.CC2000Agent.PortBinding;
import aten.Macro.MacroModFrame;
import aten.OSDToolBar.OSDButton;
import aten.OSDToolBar.OSDToolBar;
import aten.OSDToolBar.OnScreenKeyboard;
import aten.SNSettings.SettingsDialog;
import aten.client.ErrorReporter;
import aten.client.PortMenu;
import aten.client.SessionLoader;
import aten.core.AppSettings;
import aten.core.ModeUpdater;
import aten.utils.CCModeStore;
import aten.utils.Data.DataConversion;
import aten.utils.Data.SettingsManager;
import aten.utils.ImageLoader;
import aten.utils.KeyEventFilter;

import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.product.session.DebugUtil;

import de.mud.jta.Viewer;
import de.mud.jta.ViewerCallback;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ViewerHost implements ConnectionHandler, ViewerCallback, KeyListener {
    private int pendingCode = -1;
    /**
     * 16-byte session key, allocated on first use and overwritten by each startSession.
     * getSessionInfo returns it, and invoke(1) passes it to showPort.
     */
    public byte[] keyBytes = null;
    /**
     * 8-byte cookie, copied alongside keyBytes and returned with it.
     */
    public byte[] cookieBytes = null;
    /**
     * Static viewer that the methods below dereference without a null check.
     */
    public static Viewer viewer = null;
    private static ViewerHost instance = null;
    /**
     * Index passed to OnScreenKeyboard.getInstance and SettingsManager.applySettings during
     * initUi.
     */
    private int mode = -1;
    /**
     * Frame size recorded just before a frame turns undecorated full screen, keyed by frame. It is
     * read back when that frame leaves full screen.
     */
    private HashMap savedSizes = new HashMap();
    /**
     * Thread started by startWall to run DelayedAgentStart.
     */
    private Thread agentThread = null;
    /**
     * Position captured by the scale command on entering full screen and replayed on leaving it.
     */
    private byte[] savedPosition = null;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ConnectionHandler getInstance() {
        if (instance == null) {
            instance = new ViewerHost();
        }
        return instance;
    }

    public JFrame getRootFrame() {
        return viewer.getRootFrame();
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * keyData must hold at least 16 bytes and cookieData at least 8, or the copies throw. The
     * viewer is stopped before the port's session is loaded and is started again only after
     * launchViewer.
     */
    @Override
    public int startSession(byte[] keyData, byte[] cookieData, byte[] extraData, String label1, String label2, PortBinding binding) {
        if (keyBytes == null) {
            keyBytes = new byte[16];
        }
        if (cookieBytes == null) {
            cookieBytes = new byte[8];
        }
        System.arraycopy(keyData, 0, keyBytes, 0, 16);
        System.arraycopy(cookieData, 0, cookieBytes, 0, 8);
        DeviceSession2 session = binding.getSession();
        viewer.stop();
        // The port's own launch values (host, port, protocol, login, state, title) are read as a
        // new session of it reads them, and the port joins its device's port map.
        SessionLoader.startSession(session.getSessionId(), "0-" + DataConversion.bytesToHex(binding.getPort().dongleId) + "-" + AgentPaths.configPath + "-c-" + DeviceClientManager.getInstance().createConfigFile(binding, "0") + "-e-0");
        // The binding is mapped to AppState.width. portState is then read back from that map for
        // the same binding, and isPortEnabled tests it against zero.
        DeviceSession.getSession(session.getSessionId()).getPortMap().put(binding, AppState.width);
        DeviceSession.getSession(session.getSessionId()).updateTitleFromPort(binding.getPortData());
        AppState.portState = (Integer) DeviceSession.getSession(session.getSessionId()).getPortMap().get(binding);
        try {
            // If serialization fails, only the trace is printed and portData keeps its previous
            // value.
            AppState.portData = DataConversion.serialize(binding.getPort().rawData);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        session.launchViewer();
        viewer.start();
        return 0;
    }

    /**
     * Returns -1 until startSession has filled both buffers. The caller's arrays need room for 16
     * and 8 bytes.
     */
    @Override
    public int getSessionInfo(byte[] keyData, byte[] cookieData) {
        if (cookieBytes == null || keyBytes == null) {
            return -1;
        }
        System.arraycopy(keyBytes, 0, keyData, 0, 16);
        System.arraycopy(cookieBytes, 0, cookieData, 0, 8);
        return 0;
    }

    public static void disposeOnLinux(JFrame frame) {
        if (frame == null) {
            return;
        }
        // Matches any os.name that contains "linux" in any letter case. On other systems the frame
        // is left untouched.
        String osName = System.getProperty("os.name").toLowerCase();
        boolean isLinux = false;
        if (osName.indexOf("linux") >= 0) {
            isLinux = true;
        }
        if (isLinux) {
            frame.dispose();
        }
    }

    // Coordinates arrive as unsigned 16-bit values; values from 32768 up are negative.
    private int unwrapCoordinate(int coord) {
        // Example: 65526 - 65536 = -10 before ByteUtil.toShort, while 300 is passed as 300.
        if (coord >= 32768) {
            return ByteUtil.toShort(coord - 65536);
        }
        return ByteUtil.toShort(coord);
    }

    /**
     * In view mode the window is left untouched and 0 is returned. Otherwise 1 is returned once
     * the frame exists, whether it was shown or hidden.
     */
    public int showWindow(boolean visible, byte[] position) {
        if (DeviceClientManager.getInstance().isViewMode()) {
            return 0;
        }
        JFrame rootFrame = viewer.getRootFrame();
        if (rootFrame == null) {
            return 0;
        }
        if (visible) {
            disposeOnLinux(rootFrame);
            if (position != null) {
                // Position is big-endian, with bytes 0-1 as x and bytes 2-3 as y. For example,
                // {0x01,0x2C,0x00,0x64} gives x=300 and y=100.
                int x = ((position[0] & 0xFF) << 8) | (position[1] & 0xFF);
                int y = ((position[2] & 0xFF) << 8) | (position[3] & 0xFF);
                // 0xFFFF/0xFFFF requests an undecorated full-screen window
                if (x == 65535 && y == 65535) {
                    // Swing lets decoration change only on a non-displayable frame, hence the
                    // dispose before setUndecorated. The size is saved first so that leaving full
                    // screen can restore it.
                    if (!rootFrame.isUndecorated()) {
                        Dimension frameSize = rootFrame.getSize();
                        this.savedSizes.put(rootFrame, frameSize);
                        rootFrame.dispose();
                        rootFrame.setUndecorated(true);
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        rootFrame.setBounds(0, 0, screenSize.width, screenSize.height);
                        rootFrame.setResizable(false);
                    }
                } else {
                    // Leaving full screen reverses those steps and restores the saved size before
                    // the location is applied.
                    if (rootFrame.isUndecorated()) {
                        rootFrame.dispose();
                        rootFrame.setUndecorated(false);
                        rootFrame.setResizable(true);
                        Dimension savedSize = (Dimension) this.savedSizes.get(rootFrame);
                        if (savedSize != null) {
                            rootFrame.setSize(savedSize);
                        }
                    }
                    rootFrame.setLocation(unwrapCoordinate(x), unwrapCoordinate(y));
                }
            }
            // Forcing always-on-top, setting state 0 (Frame.NORMAL, which un-iconifies), calling
            // toFront and showing the frame raises the window above the others. The on-top flag is
            // then cleared so the window does not stay pinned.
            rootFrame.setAlwaysOnTop(true);
            rootFrame.setState(0);
            rootFrame.toFront();
            rootFrame.setVisible(true);
            rootFrame.setAlwaysOnTop(false);
            byte[] cursorScreenB = new byte[2];
            for (int i = 0; i < 2; i++) {
                cursorScreenB[i] = 0;
            }
        }
        // For visible=false this is the only step taken. For true it repeats the earlier
        // setVisible.
        rootFrame.setVisible(visible);
        return 1;
    }

    /**
     * wallX, wallY and itemOffset are not read. Returns 0 once the DelayedAgentStart thread starts
     * and -1 if starting it throws, so handleOpen runs about five seconds after a successful
     * return.
     */
    @Override
    public int startWall(byte[] keyData, byte[] cookieData, int wallX, int wallY, int itemOffset) {
        byte[] wallFrame = new byte[24];
        ByteUtil.putInt(wallFrame, 0, 0);
        ByteUtil.putInt(wallFrame, 4, 0);
        System.arraycopy(keyData, 0, wallFrame, 8, 16);
        this.agentThread = new Thread(new DelayedAgentStart(this));
        try {
            this.agentThread.start();
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * The returned bytes use the same layout showWindow decodes.
     */
    @Override
    public byte[] getPosition() {
        JFrame rootFrame = viewer.getRootFrame();
        Point topLeft = null;
        // A missing frame reports 100,100. An undecorated frame reports 65535,65535, the
        // full-screen marker.
        if (rootFrame == null) {
            topLeft = new Point(100, 100);
        } else if (rootFrame instanceof JFrame) {
            JFrame jFrame = (JFrame) rootFrame;
            if (jFrame.isUndecorated()) {
                topLeft = new Point(65535, 65535);
            } else {
                topLeft = jFrame.getLocation();
            }
        } else {
            topLeft = new Point(65535, 65535);
        }
        byte[] graphPtBytes = new byte[4];
        // Only the low 16 bits of each coordinate are kept. For example, x=-10 packs to 0xFF,0xF6,
        // which showWindow reads as 65526 and unwrapCoordinate turns back into -10.
        graphPtBytes[0] = (byte) ((topLeft.x >> 8) & 255);
        graphPtBytes[1] = (byte) (topLeft.x & 255);
        graphPtBytes[2] = (byte) ((topLeft.y >> 8) & 255);
        graphPtBytes[3] = (byte) (topLeft.y & 255);
        return graphPtBytes;
    }

    /**
     * The argument must be an ActionEvent or the cast throws ClassCastException. Unknown commands
     * are ignored, and 0 is always returned.
     */
    @Override
    public int init(Object o) {
        ActionEvent event = (ActionEvent) o;
        String cmd = event.getActionCommand();
        if (cmd.equals("Exit")) {
            AppSettings.viewerListener.saveState(0, "osd");
            AppLauncher.exit(0);
        } else if (cmd.equals("TSettings")) {
            SettingsDialog.getInstance().display(true);
        } else if (cmd.equals("scale")) {
            JFrame rootFrame = viewer.getRootFrame();
            byte[] position;
            if (!rootFrame.isUndecorated()) {
                // switch to full screen and remember the current location
                position = new byte[4];
                for (int i = 0; i < 4; i++) {
                    // A byte of -1 is 0xFF, so showWindow decodes 65535,65535 and goes full
                    // screen.
                    position[i] = -1;
                }
                this.savedPosition = getPosition();
            } else {
                // On leaving full screen, the position saved on entry is replayed. If none was
                // saved, the window moves to 0,0.
                position = this.savedPosition;
                if (position == null) {
                    position = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        position[i] = 0;
                    }
                }
            }
            showWindow(true, position);
        } else if (cmd.equals("copy")) {
            viewer.sendCommand("Copy", null);
        } else if (cmd.equals("copyAll")) {
            viewer.sendCommand("Copy All", null);
        } else if (cmd.equals("paste")) {
            viewer.sendCommand("Paste", null);
        } else if (cmd.equals("log_on")) {
            // Logging appends to the toolbar's log file path. log_off disables logging, blanks the
            // filename and flushes the store's log file.
            Properties prop = new Properties();
            prop.put("Logfile.filename", OSDToolBar.logFilePath);
            prop.put("Logfile.conflict", "append");
            prop.put("Logfile.enable", "on");
            viewer.changeParameters(prop);
        } else if (cmd.equals("log_off")) {
            Properties prop = new Properties();
            prop.put("Logfile.enable", "off");
            prop.put("Logfile.filename", "");
            prop.put("Logfile.conflict", "append");
            viewer.changeParameters(prop);
            CCModeStore.flushLogFile();
        } else if (cmd.equals("importData")) {
            JFileChooser fc = new JFileChooser();
            fc.setCurrentDirectory(null);
            // Mode 0 is JFileChooser.FILES_ONLY and result 0 is APPROVE_OPTION, so only an
            // accepted file is imported.
            fc.setFileSelectionMode(0);
            int result = fc.showOpenDialog(null);
            if (result == 0) {
                viewer.sendCommand("Import", fc.getSelectedFile().getPath());
            }
        } else if (cmd.equals("encode")) {
            chooseEncoding();
        } else if (cmd.equals("reset")) {
            viewer.sendCommand("Reset Terminal", null);
        } else if (cmd.equals("sendBrk")) {
            viewer.sendCommand("Send Break", null);
        } else if (cmd.equals("broadcast") && (event.getSource() instanceof OSDButton)) {
            if (((OSDButton) event.getSource()).getLabel().equals("Broadcast On")) {
                viewer.sendCommand("Broadcast on", null);
            } else {
                viewer.sendCommand("Broadcast off", null);
                OSDToolBar.getInstance().onStateChange(1001, 0);
            }
        }
        return 0;
    }

    private void chooseEncoding() {
        JPanel panel = new JPanel();
        String[] model = new String[]{
                "System Default",
                "ISO-8859-1", "ISO-8859-15", "Big5", "EUC-KR", "GB18030",
                "Shift-JIS", "US-ASCII", "UTF-8", "UTF-16BE", "UTF-16LE"
        };
        JComboBox encodingComboBox = new JComboBox(model);
        encodingComboBox.setEditable(true);
        // Nothing is selected at first, so pressing OK without choosing or typing leaves a null
        // name and changes nothing.
        encodingComboBox.setSelectedIndex(-1);
        // The label shows the stored encoding, or the JVM default charset name when none is
        // stored.
        Object currentEncodingName = AppSettings.modeSettings.properties.get("Terminal.encoding");
        if (currentEncodingName == null) {
            currentEncodingName = Charset.defaultCharset().name();
            DebugUtil.logMessage("last EncodingName was null, the default one is " + currentEncodingName);
        } else {
            DebugUtil.logMessage("last EncodingName is " + currentEncodingName);
        }
        JLabel label = new JLabel("Replace current encoding   < " + currentEncodingName + " >  with");
        panel.add(label);
        panel.add(encodingComboBox);
        int result = JOptionPane.showConfirmDialog(null, panel, "Encoding", JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION) {
            String charSetName = null;
            // Entry 0, "System Default", becomes the JVM default charset name. Other entries, or
            // typed text, are used as given.
            if (encodingComboBox.getSelectedIndex() == 0) {
                charSetName = Charset.defaultCharset().name();
            } else {
                charSetName = (String) encodingComboBox.getSelectedItem();
            }
            try {
                // A null, empty or unsupported name changes nothing, and an illegal name's
                // IllegalCharsetNameException is swallowed. A valid name is stored in the mode
                // settings before being sent to the viewer.
                if (!(charSetName == null || charSetName.isEmpty() || !Charset.isSupported(charSetName))) {
                    Properties prop = new Properties();
                    prop.put("Terminal.encoding", charSetName);
                    AppSettings.modeSettings.properties.put("Terminal.encoding", charSetName);
                    viewer.changeParameters(prop);
                }
            } catch (IllegalCharsetNameException e) {
            }
        }
    }

    @Override
    public void macroRecord(byte[] macro) {
        // Recorded key bytes are appended to macro editor instance 0.
        MacroModFrame.getInstance(0).appendKeyBytes(macro);
    }

    @Override
    public void setStatus(int type, int state) {
        OSDToolBar.getInstance().onStateChange(type, state);
    }

    @Override
    public void startAgent(String ip, int[] status) {
        // The status array needs at least three elements: a positive status[2] turns toolbar
        // broadcasting on, and anything else turns it off. ip is not read.
        if (status[2] > 0) {
            OSDToolBar.getInstance().setBroadcasting(true);
        } else {
            OSDToolBar.getInstance().setBroadcasting(false);
        }
    }

    /**
     * Does nothing for a null frame. modalPanel sits in MODAL_LAYER, beneath every POPUP_LAYER
     * item. Stacking inside POPUP_LAYER follows insertion order, so reordering these adds changes
     * which overlay covers which.
     */
    public static void addOverlays(JFrame targetFrame) {
        if (targetFrame == null) {
            return;
        }
        // The content pane becomes the main component, and the status panel starts hidden before
        // it is layered.
        AppState.mainComponent = targetFrame.getContentPane();
        AppState.statusTimedPanel.setVisible(false);
        targetFrame.getLayeredPane().add(AppState.modalPanel, new Integer(JLayeredPane.MODAL_LAYER.intValue()));
        targetFrame.getLayeredPane().add(AppState.portTimedPanel, new Integer(JLayeredPane.POPUP_LAYER.intValue()));
        targetFrame.getLayeredPane().add(AppState.portLabel, new Integer(JLayeredPane.POPUP_LAYER.intValue()));
        // The toggle button is layered only when it exists, which keeps its place between the port
        // label and the status panel.
        if (OSDToolBar.toggleButton != null) {
            targetFrame.getLayeredPane().add(OSDToolBar.toggleButton, new Integer(JLayeredPane.POPUP_LAYER.intValue()));
        }
        targetFrame.getLayeredPane().add(AppState.statusTimedPanel, new Integer(JLayeredPane.POPUP_LAYER.intValue()));
        targetFrame.getLayeredPane().add(OSDToolBar.getInstance(), new Integer(JLayeredPane.POPUP_LAYER.intValue()));
    }

    private static String[] loadConfigLines() {
        // Holds at most 20 lines; unused slots stay null. A missing resource (null URL) or a read
        // error is swallowed, keeping the lines read so far.
        String[] z = new String[20];
        try {
            URL url = ViewerHost.class.getClassLoader().getResource("resources/images/cfg.gif");
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            int i = 0;
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                z[i] = line;
                i++;
                if (i >= 20) {
                    break;
                }
            }
        } catch (Exception ex) {
        }
        // Published even when reading fails, so configLines is non-null once this has run.
        AppState.configLines = z;
        return z;
    }

    public static String getDipValue() {
        // The server host is the fallback when there is no launch info or no DIP entry.
        String dip = AppState.serverHost;
        if (!AppState.hasLaunchInfo()) {
            return dip;
        }
        // Options are semicolon-separated key=value pairs, and the first DIP entry wins. Example:
        // "X=1;DIP=abc" returns "abc". Otherwise A is returned.
        String[] pairs = AppState.view.host.split(";");
        for (int i = 0; i < pairs.length; i++) {
            String[] keyValue = pairs[i].split("=");
            // A DIP entry with nothing after "=" splits into one element, so keyValue[1] throws
            // ArrayIndexOutOfBoundsException.
            if (keyValue[0].equals("DIP")) {
                return keyValue[1];
            }
        }
        return dip;
    }

    public static boolean isPortEnabled() {
        // portState comes from startSession's port map, and zero means disabled; invoke(1) then
        // shows "Port disabled".
        return AppState.portState != 0;
    }

    private void initUi() {
        // Registered with the current focus manager, so the filter sees key events before they
        // reach any component.
        KeyEventFilter filter = new KeyEventFilter();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(filter);
        ModeUpdater frame = ErrorReporter.getInstance().getViewer(0);
        if (frame != null) {
            JFrame topFrame = frame.getTopFrame();
            if (topFrame != null) {
                loadConfigLines();
                topFrame.setIconImage(ImageLoader.loadImage("logo.jpg"));
                // Device type 3 skips the overlays and only sets the OSD text. Types 100 and 101
                // get the overlays plus the OSD text and an "80X24" status, and other types get
                // the overlays only.
                if (AppState.deviceType != 3) {
                    addOverlays(topFrame);
                    if (AppState.deviceType == 100 || AppState.deviceType == 101) {
                        AppSettings.viewerListener.setOsdText(0, getDipValue(), "");
                        AppSettings.viewerListener.onStatusChanged(0, "80X24", "");
                    }
                } else {
                    AppSettings.viewerListener.setOsdText(0, getDipValue(), "");
                }
            }
        }
        // The keyboard is initialized before it is published and before modifier states are
        // applied to it. Its keys and the toolbar's lock keys go to the terminal through this.
        AppSettings.keyListener = this;
        OnScreenKeyboard.getInstance(this.mode).init();
        AppSettings.keyStateListener = OnScreenKeyboard.getInstance(this.mode);
        AppSettings.keyStateListener.setModifierStates(SessionLoader.modifierStates[0], SessionLoader.modifierStates[1], SessionLoader.modifierStates[2], SessionLoader.modifierStates[3], SessionLoader.modifierStates[4]);
        OSDToolBar bar = OSDToolBar.getInstance();
        // The toolbar is centred and its cursor and zoom are set before the window is shown.
        bar.centerHorizontally();
        bar.selectCursor(OSDToolBar.sharedSettings.cursorMode);
        bar.selectZoom(0);
        // The window is placed from the manager's cursor-position bytes, in the four-byte format
        // showWindow decodes.
        showWindow(true, DeviceClientManager.getInstance().getCursorPosition());
        bar.run();
        SettingsManager.applyToolBar();
        SettingsManager.applySettings(this.mode);
        // Zoom 0 is selected again after the toolbar and mode settings are applied, so it is the
        // last zoom choice made.
        bar.selectZoom(0);
    }

    private void showPort(byte[] data) {
        // The bytes are turned into text with the platform default charset, for the log only.
        DebugUtil.logMessage("Show port: dongle id=" + new String(data));
        // The port menu is created on first use against the main frame and is reused after that.
        if (PortMenu.instance == null) {
            new PortMenu(AppState.mainFrame);
        }
        PortMenu.instance.updateForDid(data);
        PortMenu.instance.sendSlotCommand();
    }

    @Override
    public void invoke(int code) {
        // 1 attaches the frame listener, builds the UI and shows the port for the current key, and
        // "Port disabled" over it for a disabled port. 2 saves the mode and exits. 3 and 4 pass 1
        // and 0 to onMenuByte. Other codes are ignored.
        switch (code) {
            case 1:
                AppSettings.viewerListener.registerViewer(0, new TopFrameListener());
                initUi();
                showPort(this.keyBytes);
                if (!isPortEnabled()) {
                    PortMenu.showStatus(true, "Port disabled");
                }
                String loadImageID = "";
                if (AppState.configLines != null) {
                    String firstLine = AppState.configLines[0];
                }
                break;
            case 2:
                CCModeStore.saveMode(AppSettings.modeSettings);
                AppLauncher.exit(0);
                break;
            case 3:
                onMenuByte((byte) 1);
                break;
            case 4:
                onMenuByte((byte) 0);
                break;
            default:
                break;
        }
    }

    public void keyPressed(KeyEvent e) {
        // Press and release both go through keyTyped, so every event is redispatched unchanged to
        // the terminal.
        keyTyped(e);
    }

    public void keyReleased(KeyEvent e) {
        keyTyped(e);
    }

    /**
     * Hands a key from the on-screen keyboard to the terminal's focused component, or to the one
     * its window gives the focus first while it has no focus owner.
     */
    public void keyTyped(KeyEvent e) {
        JFrame rootFrame = viewer.getRootFrame();
        Component target = rootFrame.getMostRecentFocusOwner();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(target != null ? target : rootFrame.getFocusTraversalPolicy().getInitialComponent(rootFrame), e);
    }

    private void onMenuByte(byte status) {
        // showIfHidden receives true only for status 1.
        OSDToolBar.getInstance().showIfHidden(status == 1);
    }
}
