/*
 * Runs one remote-console session over a TCP socket, using an RFB-style protocol with added
 * message types. handleEvent connects, runs the version and login handshake, reads the server init
 * and sends the encoding and pixel-format setup, then starts run() on its own thread to read and
 * dispatch every incoming message. run() passes framebuffer updates to ScreenRenderer and the
 * ScreenHandler callbacks, and sends user-list, server-event, flag and channel-tunnelled messages
 * to their parsers. Outgoing mouse, key and control packets go through the synchronized write
 * methods; payloads are RC4-encrypted and, when CommandQueue channel 2 is open, wrapped in 214
 * frames. encryptCipher and decryptCipher keep a running keystream, so bytes must be encrypted or
 * decrypted in exactly the order they cross the socket; stop() closes the session, and run() also
 * calls it when its loop ends unless a lost-connection message is already showing.
 */
package com.jalvoro.javaclient.product.cn8000;

import aten.CC2000Agent.AgentClient;
import aten.AppState;

import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.DisplaySettings;
import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.UpgradeDialog;
import com.jalvoro.javaclient.ApplicationFrame;
import com.jalvoro.javaclient.Command;
import com.jalvoro.javaclient.CommandQueue;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.DataFrame;
import com.jalvoro.javaclient.MacroManager;
import com.jalvoro.javaclient.FrameListener;
import com.jalvoro.javaclient.PacketData;
import com.jalvoro.javaclient.ServerInfo;
import com.jalvoro.javaclient.KeyMapTables;
import com.jalvoro.javaclient.Product;
import com.jalvoro.javaclient.ScreenHandler;
import com.jalvoro.javaclient.StringTable;
import com.jalvoro.javaclient.RsaEncryptor;
import com.jalvoro.javaclient.CommandChannel;
import com.jalvoro.javaclient.InputBuffer;
import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.Message;
import com.jalvoro.javaclient.KeyStateTracker;
import com.jalvoro.javaclient.ClipboardData;
import com.jalvoro.javaclient.ImageGeometry;
import com.jalvoro.javaclient.product.session.CrashHandler;
import com.jalvoro.javaclient.product.session.DebugUtil;
import com.jalvoro.javaclient.BufferedStreamReader;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Formatter;
import java.util.Timer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Acts as the Product driven by the application, as the FrameListener whose onRegionUpdate
 * receives renderer region sizes, and as the Runnable that becomes the socket-reader thread.
 */
public class CN8000ProductImp implements FrameListener, Product, Runnable {

    /**
     * Identifies this session in every ScreenHandler callback and in VMClient.
     */
    private int connectionId;
    private InputBuffer handler = null;
    /**
     * Last user-facing failure text, returned by getName; resetState sets it back to the empty
     * string before each connect.
     */
    private String errorMessage = "";
    private CommandChannel connectionInfo;
    private Socket socket;
    private BufferedStreamReader input;
    private DataOutputStream output;
    /**
     * Starts true and turns false only after the handshake and setupSession succeed; stop() checks
     * it so the closing packets and stream shutdown happen at most once per connection.
     */
    private boolean disconnected;
    private String userName;
    private String password;
    /**
     * Gates the language-code message in setupSession; performHandshake sets it from productType
     * after readProtocolVersion has also written it.
     */
    private boolean secureMode = true;
    /**
     * Login id from the authentication reply, or -1 when none. readUserList marks the list entry
     * with this id as type 4, and release sends it in keep-alive packets.
     */
    private int userId;
    /**
     * Bits 16–31 of the authentication reply; if bit 128 is clear, authenticate sets an
     * access-denied message but still completes the login.
     */
    private int permissionFlags;
    /**
     * Read after login and passed through AppLauncher.decodeInt; later handed to VMClient.connect
     * as its second argument.
     */
    private int authParam;
    /**
     * RC4 cipher for outgoing payload bytes. It is a stream cipher, so every update call advances
     * its keystream and packets must be encrypted in the same order they are written.
     */
    Cipher encryptCipher;
    /**
     * RC4 cipher for incoming encrypted bytes, shared by readByte, readShort, readLittleShort,
     * handleServerMessage and the event-13/53 readers; any skipped or reordered decrypt would
     * desynchronise it from the server.
     */
    private Cipher decryptCipher;
    /**
     * Created at handshake but initialised only in authenticate with the 16-byte session key; it
     * decrypts video rectangle data in handleFrameUpdate.
     */
    private Cipher keyCipher;
    private ScreenHandler callbacks;
    private CommandQueue channelManager = null;
    /**
     * Chosen in performHandshake and written as the minor number of the version string; 812 also
     * adds an extra int in the login reply and a port flag in event 53, and 962 or 812 triggers
     * sendFlags in setupSession.
     */
    private int productCode = 123;
    SessionState serverInfo = new SessionState();
    CommandSender protocolWriter = new CommandSender(this);
    /**
     * When 1, the next update request from run() is sent with its last flag false and the value
     * returns to 0; markUpdateNeeded and setMousePosition set it.
     */
    private int updateState = 0;
    /**
     * Scratch buffer grown by ensureBuffer and reused across messages, so its contents are only
     * valid until the next read into it.
     */
    private byte[] buffer = null;
    private ScreenRenderer renderer;
    /**
     * Reused for every clipboard message (type 7), so each message overwrites the previous one
     * passed to the callbacks.
     */
    private ClipboardData byteBuffer = new ClipboardData();
    /**
     * Filled by readUserList with an "All Users" entry at index 0 followed by the server's users;
     * findUser searches it.
     */
    private Vector userList = new Vector();
    private KeyStateTracker keyState = new KeyStateTracker();
    private KeyMapTables eventQueue = new KeyMapTables();
    private boolean vmActive = false;
    /**
     * Time of the last VM keep-alive, used by release to space packets more than 20000 ms apart.
     */
    private long lastPingTime = 0L;
    /**
     * Rectangle size below which onRegionUpdate pushes a region at once; set from the screen size
     * on each resize.
     */
    private int frameThreshold;
    /**
     * Set by onRegionUpdate; when true, handleFrameUpdate reports an empty region because the
     * renderer already pushed it.
     */
    boolean skipFrames;
    JFrame frame;
    /**
     * Monitor notified after a config (server event 13) or list data (type 15) has been parsed,
     * waking one thread waiting for config or lastResponse.
     */
    final Object lock = new Object();
    ConfigParser config = null;
    CalendarDialog eventHandler;
    UpgradeDialog upgradeDialog;
    Vector responseBuffers = new Vector();
    /**
     * Set by the constructor, so it always holds the most recently constructed instance.
     */
    private static CN8000ProductImp instance = null;
    private Timer pingTimer = null;
    private int productType = 0;
    private String lastResponse;
    /**
     * Index of the target in AppContext, StringTable and DeviceSession2; -1 until initialize.
     */
    private int serverIndex = -1;
    private int displayId = -1;
    /**
     * Button bits for the next pointer packet: 1 left, 2 middle, 4 right, 5 left and right, 8 and
     * 16 wheel up and down.
     */
    int buttonMask = 0;
    /**
     * Mask from the previous mouse event, used to detect a second button pressed while the first
     * is held.
     */
    int lastButtonMask = 0;
    /**
     * Reused pointer packet buffer; handleMouse fills only its first 6 bytes.
     */
    byte[] pointerBuffer = new byte[72];
    int pointerBufferLength;
    VMClient vmSession;

    /**
     * Publishes this object through the static instance field; a later construction replaces it.
     */
    public CN8000ProductImp() {
        instance = this;
    }

    /**
     * Clears the login and per-session data before a connect and during shutdown; the sockets and
     * ciphers are not touched here.
     */
    private void resetState() {
        this.errorMessage = "";
        this.userId = -1;
        this.permissionFlags = 0;
        this.authParam = 0;
        this.buffer = null;
        this.byteBuffer.clear();
        this.userList.clear();
        this.updateState = 0;
        this.eventHandler = null;
        this.upgradeDialog = null;
    }

    /**
     * Stores the identifiers and builds the renderer; disconnected starts true so a stop() before
     * any connect sends nothing.
     */
    @Override
    public void initialize(int connectionId, int serverIndex, int displayId) {
        this.displayId = displayId;
        this.serverIndex = serverIndex;
        this.connectionId = connectionId;
        this.handler = new ProductInfo();
        this.disconnected = true;
        this.renderer = new ScreenRenderer(this);
        this.resetState();
    }

    /**
     * Drops the ProductInfo handler created in initialize and clears session state.
     */
    @Override
    public void start2() {
        this.handler = null;
        this.resetState();
    }

    /**
     * Returns the last error text rather than a name, so callers can show why handleEvent or
     * authentication failed.
     */
    @Override
    public String getName() {
        return this.errorMessage;
    }

    @Override
    public void setScreenHandler(ScreenHandler handler) {
        this.callbacks = handler;
    }

    @Override
    public void attachFrame(JFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isFeatureEnabled(int featureId) {
        return true;
    }

    /**
     * Product types 6 and 7 turn off command 7, and type 6 also command 10; commands 6, 25, 27,
     * 100 and 1006 are always off, and all others, 1004 included, are on. For example, productType
     * 6 with command 10 gives false, while productType 7 with command 10 gives true.
     */
    @Override
    public boolean isOptionSupported(int commandId) {
        if (productType == 6 && (commandId == 7 || commandId == 10)) {
            return false;
        } else if (productType == 7 && commandId == 7) {
            return false;
        } else if (commandId == 1004) {
            return true;
        } else if (commandId == 6) {
            return false;
        } else if (commandId == 1006) {
            return false;
        } else if (commandId == 100) {
            return false;
        } else if (commandId == 25) {
            return false;
        } else {
            return commandId != 27;
        }
    }

    /**
     * Connects and logs in; returns false with errorMessage set on failure. Every exception,
     * including a non-numeric port, lands in the catch and gives "Cannot connect to server.".
     */
    @Override
    public boolean handleEvent(CommandChannel info) {
        try {
            this.resetState();
            this.connectionInfo = info;
            String address = info.getHost();
            int port = Integer.parseInt(info.getPort());
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            this.socket = new Socket();
            // Connect attempt is limited to 20000 ms.
            this.socket.connect(socketAddress, 20000);
            this.input = new BufferedStreamReader(new DataInputStream(this.socket.getInputStream()));
            this.output = new DataOutputStream(this.socket.getOutputStream());
            // Any configured preamble is written before the handshake so it is the first thing the
            // server reads.
            if (AppState.hasPreamble()) {
                try {
                    this.output.write(AppState.connection.preamble.getBytes());
                } catch (IOException ex) {
                    Logger.getLogger(ApplicationFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (!performHandshake(info)) {
                return false;
            }
            // setupSession reads the server init on this thread, before the reader thread starts,
            // so no two threads ever read the input stream at once.
            this.setupSession();
            this.disconnected = false;
            (new Thread(this)).start();
            // Short pause giving the reader thread time to start before the caller proceeds.
            AppLauncher.sleep(10L);
            return true;
        } catch (Exception ex) {
            AppContext.reportError(ex);
            this.errorMessage = "Cannot connect to server.";
            return false;
        }
    }

    /**
     * Sends the terminator before closing the output, then drops the stream and socket references;
     * IO errors while closing are ignored so the fields are always cleared.
     */
    private void closeStreams() {
        try {
            if (output != null) {
                this.sendTerminator();
                this.output.close();
            }

            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException ex) {
        }
        this.input = null;
        this.output = null;
        this.socket = null;
    }

    /**
     * The refresh timer is cancelled even when already disconnected; the rest runs once per
     * connection because disconnected is set before the closing packets go out.
     */
    @Override
    public void stop() {
        if (this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer.purge();
        }

        if (this.disconnected) {
            return;
        }
        this.disconnected = true;
        // The 211 packet with tag 3 and the 255 terminator go out before resetState and
        // closeStreams, while output and the ciphers are still usable.
        this.sendEncodingRequest();
        this.sendTerminator();
        this.resetState();
        this.closeStreams();

        // After a 100 ms wait the screen handler is told to leave the remote video for this
        // connection.
        AppLauncher.sleep(100L);
        this.callbacks.setVideoMode(this.connectionId);
    }


    /**
     * Sends a key-status pair with command 7; a true status ORs 0xff00 into the code, e.g. code
     * 0x05 becomes 0xff05.
     */
    void sendKeyCode(boolean status, int code) {
        if (status) {
            code |= 0xff00;
        }
        try {
            this.protocolWriter.sendPair(7, code);
        } catch (IOException ex) {
            Logger.getLogger(CN8000ProductImp.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Packs both values into one command-5 pair as state * 8 + index; state 1 and index 2 give 10,
     * which assumes index stays below 8.
     */
    void sendButtonState(int buttonIndex, int buttonState) {
        int index = buttonIndex;
        int state = buttonState;

        try {
            this.protocolWriter.sendPair(5, state * 8 + index);
        } catch (IOException ex) {
            Logger.getLogger(CN8000ProductImp.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Despite its name, this refreshes the display setting, marks a pending full update, requests
     * the whole screen, restarts or stops the periodic PollTask timer and resynchronises the
     * button and key state from the settings.
     */
    @Override
    public void setMousePosition(Point myPoint) {
        try {
            this.renderer.displaySetting = AppContext.forTarget(this.serverIndex).getSettings().getDisplaySetting();
            // Set before the request so the next update reply from the server is followed by
            // another request with the same false flag.
            this.updateState = 1;
            this.protocolWriter.sendRange(0, 0, this.serverInfo.geometry.width, this.serverInfo.geometry.height, false);

            DisplaySettings rs = AppContext.forTarget(this.serverIndex).getSettings();
            if (rs != null) {
                //调度定时运行的线程
                if (rs.isRefreshEnabled()) {
                    int delay = rs.getRefreshInterval();
                    // The old timer is cancelled first so at most one PollTask timer runs per
                    // session.
                    if (this.pingTimer != null) {
                        this.pingTimer.cancel();
                        this.pingTimer.purge();
                    }
                    this.pingTimer = new Timer();
                    // Interval is in seconds: a refresh interval of 5 schedules PollTask every
                    // 5000 ms, first run immediately.
                    this.pingTimer.schedule(new PollTask(this), 0L, delay * 1000);
                } else if (this.pingTimer != null) {
                    this.pingTimer.cancel();
                    this.pingTimer.purge();
                }
                //同步鼠标、键盘的状态
                this.sendButtonState(rs.getButtonIndex(), rs.getButtonState());
                this.sendKeyCode(rs.isKeyStatusOn(), rs.getKeyStatusCode());
            }
        } catch (IOException ex) {
            Logger.getLogger(CN8000ProductImp.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Cancels the pending full update and the periodic timer; the timer is not recreated until
     * setMousePosition runs again.
     */
    @Override
    public void refresh() {
        this.updateState = 0;
        if (this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer.purge();
        }
    }

    @Override
    public ImageGeometry getSession() {
        return this.serverInfo.geometry;
    }

    /**
     * Sends a (0, 0) pair as a probe and always returns false, whatever the send outcome.
     */
    @Override
    public boolean isConnected() {
        try {
            protocolWriter.sendPair(0, 0);
        } catch (IOException ex) {
            Logger.getLogger(CN8000ProductImp.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Dispatches by the first argument: 1 sends the mapped button type on channel 4, 2 the 211
     * tag-3 packet, 5 the plain 203 packet, 4 the raw command bytes; 9 returns a fixed constant
     * and 17 returns 3 once the renderer exists. Every other value, and every sending case,
     * returns 0.
     */
    @Override
    public int processCommand(int digestLength, Command buffer) {
        if (digestLength == 1) {
            this.sendCommand(this.mapButtonType(buffer.value));
        } else if (digestLength == 2) {
            this.sendEncodingRequest();
        } else if (digestLength == 5) {
            this.sendRequest();
        } else if (digestLength == 4) {
            try {
                writeBytes(buffer.data);
            } catch (IOException ex) {
                Logger.getLogger(CN8000ProductImp.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (digestLength == 9) {
            return 1129205057;
        } else if (digestLength == 17 && this.renderer != null) {
            return 3;
        }
        return 0;
    }

    /**
     * Turns a key event into a 211 packet: 401 (AWT KEY_PRESSED) gives type 0 and tracks the key
     * as down, 402 (KEY_RELEASED) gives type 1, and any other id goes out unchanged as the type.
     * If KeyStateTracker reports a completed combination, type 2 and its combo code are sent
     * instead.
     */
    @Override
    public int handleRequest(int digestLength, int msgLength) {
        boolean flags = false;
        int id = KeyStateTracker.mapKeyCode(msgLength);

        int flag = digestLength;
        if (digestLength == 401) {
            flags = true;
            flag = 0;
        } else if (digestLength == 402) {
            flag = 1;
        }

        if (this.keyState.track(id, flags)) {
            flag = 2;
            id = this.keyState.getComboCode();
        }

        this.sendPointerState(flag, id);
        return 0;
    }

    /**
     * Builds a 6-byte pointer packet: command 5, the button mask, then X and Y as big-endian
     * 16-bit values. Only bytes 1–5 are encrypted, so the command byte stays readable; any send
     * failure is dropped silently.
     */
    @Override
    public int handleMouse(MouseEvent e, int p1, int p2, int p3) {
        int modifiers = e.getModifiers();
        // 501 is AWT MOUSE_PRESSED; modifier bits 8, 4 and 16 are the middle, right and left
        // button masks.
        if (e.getID() == 501) {
            if ((modifiers & 8) != 0) {
                this.buttonMask = 2;           //鼠标的中键

                modifiers &= ~8;
            } else if ((modifiers & 4) != 0) {      //鼠标的右键
                this.buttonMask = 4;

                modifiers &= ~4;
                if ((modifiers & 0x10) != 0) {
                    this.buttonMask = 5;     //鼠标的左键和右键同时按下
                }

                if (this.lastButtonMask == 1) {
                    this.buttonMask = 5;   //鼠标的左键和右键同时按下
                }
            } else {                           //鼠标的左键
                this.buttonMask = 1;
                if (this.lastButtonMask == 4) {
                    this.buttonMask = 5;   //鼠标的左键和右键同时按下
                }
            }
        } else if (e.getID() == 502) {
            this.buttonMask = 0;
            if ((modifiers & 8) != 0) {
                modifiers &= ~8;
            } else if ((modifiers & 4) != 0) {
                modifiers &= ~4;
            }
        }

        // A wheel event replaces any button state: positive units (scrolling down) set bit 16,
        // others set bit 8.
        if (e instanceof MouseWheelEvent) {
            this.buttonMask = 0;
            if (((MouseWheelEvent) e).getUnitsToScroll() > 0) {   //鼠标滚轮向下滚动
                this.buttonMask |= 16;
            } else {                                              //鼠标滚轮向上滚动
                this.buttonMask |= 8;
            }
        }

        // Saved before the wheel bits are cleared below, so lastButtonMask may still hold 8 or 16
        // on the next event.
        this.lastButtonMask = this.buttonMask;

        this.pointerBufferLength = 0;
        int x = e.getX();
        int y = e.getY();
        // The screen size is fetched but not used; coordinates go out as the event reported them.
        Toolkit.getDefaultToolkit().getScreenSize();
        pointerBuffer[pointerBufferLength++] = 5;   //command code
        pointerBuffer[pointerBufferLength++] = (byte) buttonMask;      //mouse button mask
        // Wheel bits are cleared once copied into the packet, so a scroll is sent only once.
        this.buttonMask &= ~24;

        // Big-endian split: x = 300 (0x012C) gives bytes 0x01 then 0x2C.
        pointerBuffer[pointerBufferLength++] = (byte) ((x >> 8) & 0xff);
        pointerBuffer[pointerBufferLength++] = (byte) ((x) & 0xff);

        pointerBuffer[pointerBufferLength++] = (byte) ((y >> 8) & 0xff);
        pointerBuffer[pointerBufferLength++] = (byte) ((y) & 0xff);

        try {
            encryptCipher.update(pointerBuffer, 1, pointerBufferLength - 1, this.pointerBuffer, 1);
            sendEncoded(pointerBuffer, 0, pointerBufferLength);
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Type 2 sends the port of each ServerInfo in args as one byte each, with command 0 and the
     * name. Types 3, 4 and 5 send a single 255 byte with command 1, 3 or 5, or 2, 4 or 6 when cols
     * is 0; e.g. type 4 with cols 0 gives command 4. Errors are swallowed and 0 is always
     * returned.
     */
    @Override
    public int handleKey(PacketData e) {
        try {
            switch (e.type) {
                case 2:
                    byte[] packet = new byte[e.args.length];
                    for (int i = 0; i < e.args.length; i++) {
                        ServerInfo info = (ServerInfo) e.args[i];
                        packet[i] = (byte) info.port;
                    }
                    this.protocolWriter.sendEncryptedPacket(0, e.rows, packet, packet.length, e.name);
                    break;
                case 3:
                case 4:
                case 5:
                    byte[] payload = new byte[]{(byte) 255};

                    int commandCode = 0;
                    if (e.type == 3) {
                        commandCode = 1;
                        if (e.cols == 0) {
                            commandCode = 2;
                        }
                    }
                    if (e.type == 4) {
                        commandCode = 3;
                        if (e.cols == 0) {
                            commandCode = 4;
                        }
                    }
                    if (e.type == 5) {
                        commandCode = 5;
                        if (e.cols == 0) {
                            commandCode = 6;
                        }
                    }
                    this.protocolWriter.sendEncryptedPacket(commandCode, e.rows, payload, payload.length, "");
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Command 1 opens a VMClient and sends the file list, command 2 closes it. The result is 0 on
     * full success, 2 when the file list fails, the connect result when connect fails, and -1 when
     * connect throws.
     */
    @Override
    public int handleData(int commandId, VMDataStruct data) {
        int result = 0;
        switch (commandId) {
            case 1:
                this.vmSession = new VMClient(this.connectionId, this.callbacks, this.channelManager);
                result = -1;
                try {
                    result = this.vmSession.connect(this.connectionInfo.getHost(), this.authParam);
                    if (result == 0) {
                        // Code 8 is sent and vmActive set only after VMClient.connect returns 0,
                        // which starts the keep-alive in release.
                        this.protocolWriter.sendCode(8);
                        this.vmActive = true;
                        if (this.vmSession.sendFileList(data.vmlist)) {
                            result = 0;
                        } else {
                            result = 2;
                        }
                    }
                } catch (Exception ex) {
                }
                break;
            // Heartbeat then disconnect, and the reference is dropped so a later command 1 builds
            // a new VMClient.
            case 2:
                this.vmActive = false;
                if (this.vmSession != null) {
                    vmSession.sendHeartbeat();
                    this.vmSession.disconnect(this.frame);
                    this.vmSession = null;
                }
        }
        return result;
    }

    /**
     * Keep-alive for an active VM session: at most one command-14 packet per 20000 ms, tagged with
     * userId. A send failure marks the VM session inactive so no more keep-alives are tried.
     */
    @Override
    public void release() {
        if (this.vmActive && System.currentTimeMillis() - this.lastPingTime > 20000L) {
            this.lastPingTime = System.currentTimeMillis();
            byte[] payload = new byte[]{(byte) 255};
            try {
                this.protocolWriter.sendEncryptedPacket(14, this.userId, payload, payload.length, "");
            } catch (Exception ex) {
                this.vmActive = false;
            }
        }
    }

    /**
     * Reader loop on its own thread: reads a type byte and dispatches until a read or handler
     * throws or handleServerMessage returns false. An exception reports a lost connection;
     * afterwards stop() runs unless a lost-connection message is already showing.
     */
    @Override
    public void run() {
        try {
            Thread.currentThread().setName("CN");

            DebugUtil.logMessage("registering thread on UEHandler.");
            Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.create());
            int offset = 1;
            while (offset != 0) {
                int byteMsg = this.input.readUnsignedByte();
                switch (byteMsg) {
                    // Framebuffer update: one padding byte, a 16-bit rectangle count, then per
                    // rectangle a 16-bit value stored as the screen offset, y, width, height and a
                    // 32-bit encoding; x is kept at 0.
                    case 0:
                        this.input.readByte();
                        int recCount = this.input.readUnsignedShort();
                        int offset1 = 0;
                        for (int i = 0; i < recCount; i++) {
                            offset1 = this.input.readUnsignedShort();
                            int x = 0;
                            int y = this.input.readUnsignedShort();
                            int width = this.input.readUnsignedShort();
                            int height = this.input.readUnsignedShort();
                            int encoding = this.input.readInt();

                            // This encoding ends the rectangle list early.
                            if (encoding == -224) {
                                break;
                            } else {
                                // Resize rectangle: geometry is updated and listeners told only
                                // when width, height or offset changed; e.g. 1024×768 gives a
                                // threshold of 786432 / 256 * 2 / 3 = 2048. The break also ends
                                // the rectangle list.
                                if (encoding == -223) {
                                    if (width != this.serverInfo.geometry.width || height != this.serverInfo.geometry.height || offset1 != this.serverInfo.geometry.offset) {
                                        this.serverInfo.geometry.width = width;
                                        this.serverInfo.geometry.height = height;
                                        this.serverInfo.geometry.offset = offset1;
                                        this.frameThreshold = width * height / 256 * 2 / 3;
                                        this.notifyScreenChanged();
                                    }
                                    break;
                                } else if (encoding == -240 || encoding == -239 || encoding == -232) {
                                    // ignored pseudo-encodings
                                } else {
                                    switch (encoding) {
                                        case 0:
                                        case 7:
                                            break;
                                        // Encoding 21 is the only one requested in setupSession
                                        // and the only one with pixel data read here; any unlisted
                                        // value throws and ends the session.
                                        case 21:
                                            this.handleFrameUpdate(x, y, width, height);
                                            break;
                                        default:
                                            throw new Exception("Unknown RFB rectangle encoding " + encoding);
                                    }
                                }
                            }
                        }
                        // Every update is answered by another update request: with flag false once
                        // after markUpdateNeeded or setMousePosition, otherwise with flag true.
                        if (this.updateState == 1) {
                            this.protocolWriter.sendRange(0, 0, this.serverInfo.geometry.width, this.serverInfo.geometry.height, false);
                            this.updateState = 0;
                        } else {
                            this.protocolWriter.sendRange(0, 0, this.serverInfo.geometry.width, this.serverInfo.geometry.height, true);
                        }
                        break;
                    case 1:
                    case 2:
                        Toolkit.getDefaultToolkit().beep();
                        break;
                    case 201:
                        this.readServerEvent();
                        break;
                    case 202:
                        this.readUserList();
                        break;
                    case 207:
                        this.readFlags();
                        break;
                    case 214:
                        // Tunnelled message: a 32-bit type, a 32-bit length and that many bytes,
                        // read into the shared buffer and passed to handleServerMessage.
                        int encodingInfo1 = this.input.readInt();
                        int len = this.input.readInt();

                        ensureBuffer(len);
                        this.input.readFullyRange(buffer, 0, len);
                        if (!this.handleServerMessage(encodingInfo1, this.buffer, len)) {
                            offset = 0;
                        }
                        break;
                    case 3:
                        break;
                    // Three bytes are skipped, then the display for this connection is cleared.
                    case 208:
                        this.input.readByte();
                        this.input.readShort();
                        if (this.callbacks != null) {
                            this.callbacks.clearDisplay(this.connectionId);
                        }
                        break;
                    default:
                        AppContext.reportMessage("Unknown RFB message type " + byteMsg);
                }
            }
        } catch (Exception ex) {
            DebugUtil.logException("CN8000ProductImp", ex);
            AgentClient.getInstance().connection.handleLostConnection();
        }

        // When the lost-connection message is already up, stop() is skipped and the session is
        // left as it is.
        if (aten.CC2000Agent.CC2000Connection.lostConnectionShowing.get()) {
            DebugUtil.logMessage("is lost connection message showing status , return");
            return;
        }
        this.stop();
    }

    /**
     * Sends a 4-byte packet starting with 255; write failures are ignored, but a null output would
     * throw here.
     */
    synchronized void sendTerminator() {
        byte[] cmd = new byte[4];
        cmd[0] = (byte) 255;
        try {
            this.writeBytes(cmd);
        } catch (IOException ex) {
        }
    }

    /**
     * All raw writes are synchronized on this object so that packets from the UI, timer and reader
     * threads never interleave on the socket.
     */
    synchronized void writeBytes(byte[] b) throws IOException {
        this.output.write(b, 0, b.length);
    }

    /**
     * Unlike writeBytes, this and writeByte silently skip the write once closeStreams has cleared
     * output.
     */
    synchronized void writeRange(byte[] b, int offset, int len) throws IOException {
        if (this.output != null) {
            this.output.write(b, offset, len);
        }
    }

    synchronized void writeByte(int b) throws IOException {
        if (this.output != null) {
            this.output.write(b);
        }
    }

    synchronized private void notifyScreenChanged() {
        this.callbacks.setSession(this.connectionId, this.serverInfo.geometry);
    }

    /**
     * Packet 211 with tag 3 and a zero length; bytes 1–3 are encrypted in place while the command
     * byte stays readable.
     */
    public synchronized void sendEncodingRequest() {
        byte[] packet = new byte[4];
        packet[0] = (byte) 211; //command code
        packet[1] = (byte) 3;   //tag
        packet[2] = 0;         //length
        packet[3] = 0;
        try {
            encryptCipher.update(packet, 1, 3, packet, 1);
            sendEncoded(packet, 0, packet.length);
        } catch (Exception ex) {
        }
    }

    /**
     * The high bit of the type marks an RC4-encrypted payload, which is decrypted in place before
     * dispatch. Unknown types are ignored, and the method always reports success to run().
     */
    private boolean handleServerMessage(int type, byte[] data, int length) {
        int offset = 0;
        DataFrame dataFrame = new DataFrame();
        if ((type & 0x80000000) != 0) {
            try {
                type &= 0x7fffffff;
                decryptCipher.update(data, 0, length, data, 0);
            } catch (ShortBufferException ex) {
                AppContext.reportError(ex);
            }
        }

        switch (type) {
            case 1:
                this.channelManager.handleControl(data);
                break;
            // Channel data: two big-endian ints (channel and frame id) precede the payload, e.g. a
            // 100-byte message gives offset 8 and length 92. Decoded output is appended to the
            // input stream, so run() reads it as if the server had sent it directly.
            case 2: //the server send new data to client
                Packet scc = new Packet();
                //channel type
                scc.channel = AppLauncher.readInt(data, offset);
                offset += 4;

                length -= 4;
                //frame id
                scc.frameId = AppLauncher.readInt(data, offset);
                offset += 4;
                length -= 4;

                scc.length = length;
                scc.data = data;
                scc.offset = offset;

                if (this.channelManager.decode(scc) != null) {
                    this.input.append(scc.result, 0, scc.resultLength);
                }
                break;
            case 4:
                // The first byte maps through mapPointerType: 0 becomes 1, 1 becomes 2, anything
                // else 0.
                dataFrame.value = this.mapPointerType(data[0]);
                this.callbacks.sendRegion(this.connectionId, 4, dataFrame);
                break;
            case 6:
                dataFrame.data = data;
                dataFrame.offset = offset;
                dataFrame.length = length;
                this.callbacks.sendRegion(this.connectionId, 3, dataFrame);
                break;
            case 7:
                this.byteBuffer.set(data, offset, length);
                dataFrame.payload = this.byteBuffer;
                this.callbacks.sendRegion(this.connectionId, 1, dataFrame);
                break;
            case 8:
                boolean success = false;
                // The result counts as success only when the first byte is 16.
                if (data[offset] == 16) {
                    success = true;
                }

                if (this.eventHandler != null) {
                    this.eventHandler.showResult(success);
                }
                break;
            case 9:
                if (this.eventHandler != null) {
                    this.eventHandler.onResponse(data, offset);
                }
                break;
            case 10:
                this.handleUpgradeResult(data[offset]);
                break;
            case 12:
                StringTable.getInstance(this.serverIndex).load(data, offset, length);
                break;
            case 15:
                //list data
                this.lastResponse = this.protocolWriter.parseList(this.responseBuffers, data, offset, length);
                synchronized (this.lock) {
                    this.lock.notify();
                }
        }

        return true;
    }

    /**
     * 1 maps to 0, 2 to 1, and every other value to 2.
     */
    int mapButtonType(int button) {
        int type = -1;
        switch (button) {
            case 1:
                type = 0;
                break;
            case 2:
                type = 1;
                break;
            default:
                type = 2;
        }
        return type;
    }

    int mapPointerType(int mouseState) {
        int type = -1;
        switch (mouseState) {
            case 0:
                type = 1;
                break;
            case 1:
                type = 2;
                break;
            default:
                type = 0;
        }
        return type;
    }

    /**
     * Writes a 17-byte header — byte 214, channel, len + 8, frameNum and count as big-endian ints
     * — then the payload. The length counts the two trailing ints, matching the 8 bytes
     * handleServerMessage strips from type-2 messages.
     */
    public synchronized void sendTaggedData(
            int channel,
            int frameNum,
            int count,
            byte[] buf,
            int offset,
            int len) throws IOException {
        byte[] flags = new byte[20];
        int pos = 0;
        flags[pos] = (byte) 214;
        ++pos;
        AppLauncher.putInt(flags, pos, channel);
        pos += 4;
        AppLauncher.putInt(flags, pos, len + 8);
        pos += 4;
        AppLauncher.putInt(flags, pos, frameNum);
        pos += 4;
        AppLauncher.putInt(flags, pos, count);
        pos += 4;
        this.writeRange(flags, 0, pos);
        this.writeRange(buf, offset, len);
    }

    /**
     * Writes a 9-byte header (214, channel, size) then the payload; encrypted sends set bit 31 of
     * the channel, mirroring the check in handleServerMessage. Encryption writes its output from
     * index 0, and the callers here always pass offset 0.
     */
    public synchronized void sendData(
            int channel,
            byte[] buf,
            int offset,
            int size,
            boolean encrypted) throws IOException, ShortBufferException {
        if (encrypted) {
            channel |= 0x80000000;
        }
        byte[] flags = new byte[20];
        int pos = 0;
        flags[pos] = (byte) 214;
        ++pos;
        AppLauncher.putInt(flags, pos, channel);
        pos += 4;
        if (encrypted) {
            encryptCipher.update(buf, offset, size, buf, 0);
        }

        AppLauncher.putInt(flags, pos, size);
        pos += 4;
        this.writeRange(flags, 0, pos);
        this.writeRange(buf, offset, size);
    }

    /**
     * Rebuilds the user list from records of id, flags, name length and name bytes, ended by an id
     * byte that reads negative (e.g. 0xFF gives -1). Flag bit 1 marks a user inactive and bit 2
     * selected; the entry matching this session's userId gets type 4, others type 2.
     */
    boolean readUserList() throws IOException {
        this.userList.clear();
        this.userList.add(new ServerInfo(255, "All Users", 8));

        while (true) {
            byte userId = this.input.readByte();
            if (userId < 0) {
                PacketData event = new PacketData();
                event.type = 1;
                event.items = this.userList;
                this.callbacks.setKeyState(this.connectionId, event);
                DataFrame data = new DataFrame();
                // The count sent excludes the synthetic "All Users" entry at index 0.
                data.value = this.userList.size() - 1;
                this.callbacks.sendRegion(this.connectionId, 6, data);
                return true;
            }
            byte flags = this.input.readByte();
            byte nameLen = this.input.readByte();

            // Four spare bytes leave room for the 0 written after the name.
            this.ensureBuffer(nameLen + 4);
            this.input.readFullyRange(this.buffer, 0, nameLen);
            this.buffer[nameLen] = 0;

            String name = new String(this.buffer, 0, nameLen);

            int type = 2;
            if (this.userId == userId) {
                type = 4;
            }
            ServerInfo info = new ServerInfo(userId, name, type);
            if ((flags & 1) != 0) {
                info.setActive(false);
            } else {
                info.setActive(true);
            }
            if ((flags & 2) != 0) {
                info.setSelected(true);
            } else {
                info.setSelected(false);
            }
            this.userList.add(info);
        }
    }

    /**
     * Picks the protocol variant, exchanges version strings, sets up the ciphers, then reads the
     * 32-bit auth type: 1 logs in at once, 52 runs authenticate, 255 sets the blocked message, and
     * anything else fails. Returns false on every failure or exception.
     */
    private boolean performHandshake(CommandChannel info) {
        try {
            boolean useInitializaionMessage = false;
            String userName = info.getEncodedUser();
            String password = info.getEncodedKey();

            // Default variant 123; encoded user and key both non-empty select 456, or 962 for
            // product type 6 and 812 for type 7, and switch to the pre-keyed login below.
            this.productCode = 123;
            if (userName != null && userName.length() != 0) {
                if (password != null && password.length() != 0) {
                    this.productCode = 456;
                    useInitializaionMessage = true;
                    if (this.productType == 6) {
                        this.productCode = 962;
                    }
                    if (this.productType == 7) {
                        this.productCode = 812;
                    }
                }
            }

            this.readProtocolVersion();
            // This replaces the secureMode value set inside readProtocolVersion: only product
            // types 1 and 7 keep it true.
            this.secureMode = true;
            if (this.productType != 1 && this.productType != 7) {
                this.secureMode = false;
            }
            // Without encoded credentials, a random RC4 key is sent to the server under its RSA
            // key, and the plain login id or user name and the password are kept for authenticate.
            if (!useInitializaionMessage) { //old login mode
                if (!this.initEncryption()) {
                    return false;
                }

                if (info.getLoginType() == 2) {
                    this.userName = info.getLoginId();
                } else {
                    this.userName = info.getUserName();
                }

                this.password = info.getPassword();
            } else {
                // Pre-keyed login: both directions share one RC4 key taken from the hex-encoded
                // key, and the hex-encoded user bytes become the user name.
                this.encryptCipher = Cipher.getInstance("RC4");
                this.decryptCipher = Cipher.getInstance("RC4");
                this.keyCipher = Cipher.getInstance("RC4");
                byte[] encrypted = aten.utils.Data.DataConversion.hexToBytes(password);
                byte[] nameBytes = aten.utils.Data.DataConversion.hexToBytes(userName);

                SecretKeySpec key = new SecretKeySpec(encrypted, "RC4");
                this.encryptCipher.init(1, key);
                this.decryptCipher.init(2, key);

                this.userName = new String(nameBytes);
                this.password = info.getLoginId();
            }

            int authType = this.input.readInt();

            if (authType == 1) {    //login success!
                return true;
            } else if (authType != 52) {
                if (authType == 255) {
                    this.errorMessage = "This computer is currently blocked by the system.";
                }
                return false;
            } else {
                if (!this.authenticate()) {
                    return false;
                }
                return true;
            }
        } catch (Exception ex) {
            AppContext.reportError(ex);
            return false;
        }
    }

    /**
     * Must run right after a successful handshake and before the reader thread starts, since it
     * reads the server init itself. It then asks for encoding 21 only, sends a 32-bit/24-depth
     * pixel format and, when secureMode is set, the language code on channel 11.
     */
    void setupSession() throws IOException, ShortBufferException {
        // A fresh CommandQueue per connection, so no channel state carries over from a previous
        // session.
        this.channelManager = null;
        this.channelManager = new CommandQueue(1);

        this.protocolWriter.sendHeartbeat();

        this.readServerInit();

        int[] encodings = {21};
        this.protocolWriter.sendIntList(encodings, 1);

        this.protocolWriter.sendConfig(32, 24, false, true, 255, 255, 255, 16, 8, 0);

        if (this.productCode == 962 || this.productCode == 812) {
            ApplicationFrame f = aten.CC2000Agent.DeviceSession2.findById(serverIndex).getConnector().getSession().getWindow();
            f.getToolbar().refreshAll();
            protocolWriter.sendFlags(f.remoteWidthIndex, f.remoteHeightIndex, (byte) 1);
        }

        byte[] langData = new byte[]{(byte) StringTable.getInstance(this.serverIndex).getLanguageCode()};
        if (this.secureMode) {
            this.sendData(11, langData, 0, 1, false);
        }
        MacroManager.configure(true, this.eventQueue);
    }

    /**
     * Closes any open upgrade dialog; a non-zero result also shows a failure message, so event 9
     * closes quietly and event 10 reports a failure.
     */
    void handleUpgradeResult(int result) {
        if (this.upgradeDialog != null) {
            this.upgradeDialog.dispose();
        }

        if (result != 0) {
            AppLauncher.showMessage(this.eventHandler, "Failed to upgrade", "Message", JOptionPane.INFORMATION_MESSAGE, this.serverIndex);
        }
    }

    /**
     * Sends one byte on channel 4 without encryption; errors are only logged.
     */
    private void sendCommand(int command) {
        try {
            byte[] b = new byte[1];
            b[0] = (byte) command;
            this.sendData(4, b, 0, 1, false);
        } catch (Exception ex) {
            Logger.getLogger(CN8000ProductImp.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Packet 203 with zero tag and length, written unencrypted and never wrapped in a channel
     * frame.
     */
    void sendRequest() {
        byte[] packet = new byte[4];
        packet[0] = (byte) 203; //command code
        packet[1] = (byte) 0;   //tag
        packet[2] = 0;           //length
        packet[3] = 0;
        try {
            this.writeRange(packet, 0, packet.length);
        } catch (IOException ex) {
            Logger.getLogger(CN8000ProductImp.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public BufferedImage getCurrentImage() {
        return this.callbacks.captureFrame(this.connectionId);
    }

    /**
     * Reads a length-prefixed rectangle into the shared buffer, decrypts it, draws it into the
     * current frame image and reports the dirty region. For length 100, 92 bytes follow the header
     * and 92 & ~15 = 80 are decrypted; the last 12 stay as they came.
     */
    void handleFrameUpdate(int x, int y, int w, int h) throws IOException {
        int length = this.input.readInt();
        this.ensureBuffer(length);
        this.input.readFullyRange(buffer, 0, length);
        try {
            // decrypt whole 16-byte blocks after the 8-byte header; after a login without
            // authentication (auth type 1) there is no video key and the data stays as it came
            int empty = length - 8;
            int partial = empty & ~15;
            this.keyCipher.doFinal(buffer, 8, partial, buffer, 8);
        } catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException | IllegalStateException ex) {
        }
        // Drawing is skipped while no frame image exists, but the region update is still sent.
        BufferedImage frame = this.callbacks.captureFrame(this.connectionId);
        if (frame != null) {
            this.renderer.draw(this.buffer, w, h, frame.getRaster());
        }

        if (!this.skipFrames) {
            this.callbacks.updateRegion(this.connectionId, x, y, w, h, true);
        } else {
            this.callbacks.updateRegion(this.connectionId, 0, 0, 0, 0, true);

        }
    }

    /**
     * Grows but never shrinks the shared buffer; existing contents are not kept when it is
     * replaced.
     */
    void ensureBuffer(int requiredLen) {
        if (this.buffer != null && this.buffer.length >= requiredLen) {
            return;
        }
        this.buffer = new byte[requiredLen];
    }

    /**
     * Reads one flags byte and skips a short; bits 1, 2 and 4 go to setOptions, and its last two
     * arguments are always false.
     */
    void readFlags() throws IOException {
        byte buf = this.input.readByte();
        this.input.readShort();

        boolean lowBit = false;
        boolean middleBit = false;
        boolean highBit = false;

        if ((buf & 1) == 1) {
            lowBit = true;
        }

        if ((buf & 2) == 2) {
            middleBit = true;
        }

        if ((buf & 4) == 4) {
            highBit = true;
        }

        this.callbacks.setOptions(this.connectionId, lowBit, middleBit, highBit, false, false);
    }

    /**
     * Event header, user id and one skipped byte are read through decryptCipher byte by byte, so
     * the keystream stays aligned with the server. Events 1/2, 3/4, 5/6 and 15/16 set or clear
     * active, selected, locked, busy or checked on the matching user and notify the UI; 17 clears
     * busy and checked; 12, 13 and 53 read further payload.
     */
    private void readServerEvent() throws IOException, ShortBufferException {
        int eventType = this.readByte() & 255;
        int dataLen = this.readShort();
        // An empty event is ignored after its 3-byte header; nothing else of it is read.
        if (dataLen <= 0) {
            return;
        }

        int userId = this.readByte();
        --dataLen;
        this.readByte();
        --dataLen;
        PacketData e = new PacketData();

        if (eventType == 0) {
            // Chat text arrives as UTF-16 little-endian code units, so a 10-byte payload gives 5
            // characters.
            int l = dataLen / 2;
            char[] buf = new char[l];

            for (int i = 0; i < l; ++i) {
                int ch = this.readLittleShort();
                buf[i] = (char) ch;
            }
            String senderName = "";
            ServerInfo sender = this.findUser(userId);
            if (sender != null) {
                senderName = sender.name;
            }
            String message = new String(buf);
            String fullMessage = senderName + ":\r\n" + message;
            e.type = 2;
            e.name = fullMessage;
            e.items = this.userList;
            e.repeat = 1;
            // Messages from this session's own user (type 4) get repeat 0, all others 1.
            if (sender != null && sender.isType4()) {
                e.repeat = 0;
            }

            this.callbacks.setKeyState(this.connectionId, e);
        } else if (eventType != 1 && eventType != 2) {
            if (eventType != 3 && eventType != 4) {
                if (eventType != 5 && eventType != 6) {
                    if (eventType == 12) {
                        int state = this.readShort();
                        // A short of 1 turns the renderer mode flag on and anything else off; a
                        // full-screen request follows so the picture is redrawn in the new mode.
                        this.renderer.modeFlag = state == 1;
                        this.protocolWriter.sendRange(0, 0, this.serverInfo.geometry.width, this.serverInfo.geometry.height, false);
                    } else if (eventType != 15 && eventType != 16) {
                        if (eventType == 17) {
                            ServerInfo user = this.findUser(userId);
                            if (user != null) {
                                user.setBusy(false);
                                user.setChecked(false);
                                e.type = 6;
                                e.items = this.userList;
                                e.rows = userId;
                                e.server = user;
                                this.callbacks.setKeyState(this.connectionId, e);
                            }
                        } else if (eventType == 9) {
                            this.handleUpgradeResult(0);
                        } else if (eventType == 10) {
                            this.handleUpgradeResult(1);
                        } else if (eventType == 13) {
                            //config
                            this.ensureBuffer(dataLen);
                            this.input.readFullyRange(this.buffer, 0, dataLen);
                            // The parser gets the decrypted length; on a parse failure config is
                            // set back to null before waiters are woken, so they can tell the two
                            // cases apart.
                            int decodedLength = this.decryptCipher.update(this.buffer, 0, dataLen, this.buffer, 0);
                            this.config = new ConfigParser();
                            if (!this.config.parse(this.buffer, decodedLength)) {
                                this.errorMessage = "Unsupported config format";
                                this.config = null;
                            }

                            synchronized (this.lock) {
                                this.lock.notify();
                            }
                        } else if (eventType == 53) {
                            this.ensureBuffer(dataLen);
                            this.input.readFullyRange(this.buffer, 0, dataLen);
                            this.decryptCipher.update(this.buffer, 0, dataLen, this.buffer, 0);
                            // Bytes 1 and 2 carry the two ports; for variant 812, a byte 3 other
                            // than 1 sets bit 27 (134217728) in the second value.
                            int port = this.buffer[1] & 255;
                            int port2 = this.buffer[2] & 255;
                            if (this.productCode == 812) {
                                if ((this.buffer[3] & 255) != 1) {
                                    port2 |= 134217728;
                                }
                            }

                            aten.CC2000Agent.DeviceSession2.findById(this.serverIndex).getConnector().getSession().getWindow().getImageSource().resetView();
                            this.notifyScreenChanged();
                            if (aten.core.AppSettings.portListener != null) {
                                aten.core.AppSettings.portListener.onPortChanged(port, port2);
                            }

                            // The view is reset and a full screen is requested so the new port's
                            // picture replaces the old one.
                            this.markUpdateNeeded();
                            DebugUtil.logMessage("port changed, request full screen.");
                        }
                    } else {
                        ServerInfo user = this.findUser(userId);
                        if (user != null) {
                            if (eventType == 15) {
                                user.setBusy(true);
                            } else {
                                user.setChecked(true);
                            }
                            e.type = 6;
                            e.items = this.userList;
                            e.rows = userId;
                            e.server = user;
                            this.callbacks.setKeyState(this.connectionId, e);
                        }
                    }
                } else {
                    ServerInfo user = this.findUser(userId);
                    if (user != null) {
                        if (eventType == 5) {
                            user.setLocked(true);
                        } else {
                            user.setLocked(false);
                        }
                        e.type = 5;
                        e.items = this.userList;
                        e.rows = userId;
                        e.server = user;
                        this.callbacks.setKeyState(this.connectionId, e);
                    }
                }
            } else {
                ServerInfo user = this.findUser(userId);
                if (user != null) {
                    if (eventType == 3) {
                        user.setSelected(true);
                    } else {
                        user.setSelected(false);
                    }
                    e.type = 4;
                    e.items = this.userList;
                    e.rows = userId;
                    e.server = user;
                    this.callbacks.setKeyState(this.connectionId, e);
                }
            }
        } else {
            ServerInfo user = this.findUser(userId);
            if (user != null) {
                if (eventType == 1) {
                    user.setActive(true);
                } else {
                    user.setActive(false);
                }
                e.type = 3;
                e.items = this.userList;
                e.rows = userId;
                this.callbacks.setKeyState(this.connectionId, e);
            }
        }
    }

    /**
     * Makes the next update request from run() ask with flag false, once.
     */
    public void markUpdateNeeded() {
        this.updateState = 1;
    }

    /**
     * Linear search matching on port; returns the first match, or null if none.
     */
    ServerInfo findUser(int userId) {
        for (int i = 0; i < this.userList.size(); ++i) {
            ServerInfo user = (ServerInfo) this.userList.get(i);
            if (user.port == userId) {
                return user;
            }
        }

        return null;
    }

    /**
     * Builds a 211 packet: type 2 sends down byte 2, type 0 sends 1, any other type 0, then the
     * code big-endian (0x01E0 gives 0x01, 0xE0). Bytes 1–3 are encrypted and send failures are
     * dropped.
     */
    public synchronized void sendPointerState(
            int pointerType,
            int pointerCode) {
        boolean isMouseButtonDown = pointerType == 0;
        byte commandCode = (byte) 211;
        byte down = 0;
        if (pointerType == 2) {
            down = 2;
        } else {
            down = (byte) (isMouseButtonDown ? 1 : 0);
        }
        byte b1 = (byte) (pointerCode >> 8 & 255);
        byte b2 = (byte) (pointerCode & 255);
        byte[] packet = new byte[]{(byte) commandCode, down, b1, b2};

        try {
            encryptCipher.update(packet, 1, 3, packet, 1);
            sendEncoded(packet, 0, packet.length);
        } catch (Exception ex) {
        }
    }

    /**
     * When channel 2 is open, the packet is handed to CommandQueue and the encoded result is sent
     * as a tagged frame; nothing is sent if encoding returns null. Otherwise the bytes go straight
     * to the socket.
     */
    void sendEncoded(byte[] packet, int offset, int len) throws IOException {
        if (channelManager.isChannelOpen(2)) {
            Packet spc = new Packet();
            spc.data = packet;
            spc.length = len;
            spc.offset = offset;
            if (channelManager.encode(2, spc) != null) {
                this.sendTaggedData(2, spc.channel, spc.frameId, spc.result, 0, spc.resultLength);
            }
        } else {
            this.writeRange(packet, offset, len);
        }
    }

    /**
     * Decrypts one byte and returns it sign-extended, so 0xFF comes back as -1; callers mask with
     * 255 when they need 0–255.
     */
    int readByte() throws IOException, ShortBufferException {
        byte[] data = new byte[1];
        data[0] = this.input.readByte();
        this.decryptCipher.update(data, 0, 1, data, 0);

        return data[0];
    }

    /**
     * Big-endian: decrypted bytes 0x01, 0x02 give 258.
     */
    int readShort() throws IOException, ShortBufferException {
        byte[] buf = new byte[2];
        buf[0] = this.input.readByte();
        buf[1] = this.input.readByte();
        this.decryptCipher.update(buf, 0, 2, buf, 0);

        return (buf[0] & 0x000000FF) << 8 | (buf[1] & 0x000000FF);
    }

    /**
     * Same as readShort but little-endian: bytes 0x01, 0x02 give 513.
     */
    int readLittleShort() throws IOException, ShortBufferException {
        byte[] buf = new byte[2];
        buf[0] = this.input.readByte();
        buf[1] = this.input.readByte();
        this.decryptCipher.update(buf, 0, 2, buf, 0);

        return (buf[1] & 0x000000FF) << 8 | (buf[0] & 0x000000FF);
    }

    /**
     * Reads the server's 12-byte version string and requires its first 7 bytes to equal the
     * client's "RFB 009" prefix, else the handshake throws. Matching minor digits set secureMode,
     * then the client's own string, e.g. "RFB 009.456\n", is sent back.
     */
    private void readProtocolVersion() {
        try {
            byte[] handshakeBuffer = new byte[12];
            this.input.readFully(handshakeBuffer);
            StringBuffer versionStr = new StringBuffer();
            Formatter f = new Formatter(versionStr);
            f.format("RFB %03d.%03d\n", 9, this.productCode);
            if (!AppLauncher.regionMatches(handshakeBuffer, 0, versionStr.toString().getBytes(), 0, 7)) {
                throw new Exception("");
            }
            if (AppLauncher.regionMatches(handshakeBuffer, 8, versionStr.toString().getBytes(), 8, 3)) {
                this.secureMode = true;
            } else {
                this.secureMode = false;
            }
            this.writeBytes(versionStr.toString().getBytes());
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Reads a length-prefixed RSA public key from the server, sends the RC4 session key encrypted
     * under it, and keys encryptCipher and decryptCipher with that RC4 key. Returns false when the
     * length is not positive or the RSA output is empty.
     */
    private Boolean initEncryption() {
        try {
            KeyGenerator KGen = KeyGenerator.getInstance("RC4");
            SecretKey secretKey = KGen.generateKey();
            int serverKey = input.readInt();
            if (serverKey > 0) {
                byte[] serverKeyBytes = new byte[serverKey];
                input.readFully(serverKeyBytes);

                if (serverKeyBytes.length > 0) {
                    RSAPublicKey rt = RsaEncryptor.parsePublicKey(serverKeyBytes);
                    RsaEncryptor et = new RsaEncryptor(rt);
                    byte[] encryptedKey = et.cipher.doFinal(secretKey.getEncoded());
                    writeBytes(encryptedKey);

                    if (encryptedKey.length > 0) {
                        encryptCipher = Cipher.getInstance("RC4");
                        decryptCipher = Cipher.getInstance("RC4");
                        keyCipher = Cipher.getInstance("RC4");
                        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (InvalidKeyException ex) {
            return true;
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Reads a 16-byte challenge, passes it to computeMd5 as both input and output, then sends the
     * user name, the RC4-encrypted password and that 16-byte result. Reply low byte 0 is success:
     * e.g. 0x00800500 gives userId 5 and permissions 0x80. Then the 16-byte video key is decrypted
     * and keys keyCipher; any failure closes the streams.
     */
    public boolean authenticate()
            throws IOException, InvalidKeyException {
        boolean res = false;
        byte[] user = null;
        byte[] response = new byte[16];
        byte[] userNameData = userName.getBytes();
        byte[] passwordData = password.getBytes();
        this.input.readFully(response);

        this.protocolWriter.computeMd5(response, (byte) 0, passwordData, response);
        this.output.writeShort(userNameData.length);
        this.writeBytes(userNameData);
        this.output.writeShort(passwordData.length);
        try {
            // The password array is encrypted in place, so after this it no longer holds the plain
            // text.
            encryptCipher.update(passwordData, 0, passwordData.length, passwordData, 0);
            writeBytes(passwordData);
            writeBytes(response);

            int reply = this.input.readInt();
            switch (reply & 255) {
                case 0:
                    this.userId = reply >>> 8 & 255;
                    this.permissionFlags = reply >> 16 & '\uffff';

                    if ((this.permissionFlags & 128) == 0) {
                        this.errorMessage = "Access is denied. You might not have permission to use this system.";
                    }
                    this.authParam = this.input.readInt();

                    // Variant 812 sends one extra int here, which is read and discarded.
                    if (this.productCode == 812) {
                        this.input.readInt();
                    }

                    this.authParam = AppLauncher.decodeInt(this.authParam);
                    user = new byte[16];
                    this.input.readFully(user);
                    this.decryptCipher.update(user, 0, 16, user, 0);

                    SecretKeySpec sessionKey = new SecretKeySpec(user, "RC4");

                    this.keyCipher.init(Cipher.DECRYPT_MODE, sessionKey);
                    res = true;
                    break;
                case 1:
                case 3:
                    this.errorMessage = "Login Fail. Please try again.";
                    break;
                // Code 2 sets its message and falls through to the empty default, so the login
                // still fails.
                case 2:
                    this.errorMessage = "Authentication failed too many";
                default:

            }
        } catch (ShortBufferException ex) {
        }
        if (!res) {
            this.closeStreams();
        }
        return res;
    }

    /**
     * Reads the server init in RFB layout: size, a 16-byte pixel format whose first padding byte
     * is kept as the screen offset, then a length-prefixed name. A failed name read is only
     * printed, leaving zero bytes in the name.
     */
    synchronized private void readServerInit() throws IOException {
        this.serverInfo.geometry.width = this.input.readUnsignedShort();
        this.serverInfo.geometry.height = this.input.readUnsignedShort();
        this.serverInfo.bitsPerPixel = this.input.readUnsignedByte();
        this.serverInfo.depth = this.input.readUnsignedByte();
        this.serverInfo.bigEndian = this.input.readUnsignedByte() != 0;
        this.serverInfo.trueColor = this.input.readUnsignedByte() != 0;
        this.serverInfo.redMax = this.input.readUnsignedShort();
        this.serverInfo.greenMax = this.input.readUnsignedShort();
        this.serverInfo.blueMax = this.input.readUnsignedShort();
        this.serverInfo.redShift = this.input.readUnsignedByte();
        this.serverInfo.greenShift = this.input.readUnsignedByte();
        this.serverInfo.blueShift = this.input.readUnsignedByte();
        this.serverInfo.geometry.offset = this.input.readUnsignedByte();
        this.input.readUnsignedShort();
        //server name
        byte[] nameBuffer = new byte[this.input.readInt()];
        try {
            this.input.readFully(nameBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.serverInfo.name = new String(nameBuffer);
    }

    /**
     * Small regions, below frameThreshold, are pushed to the screen at once and set skipFrames, so
     * handleFrameUpdate then reports an empty region instead of repeating them.
     */
    @Override
    public void onRegionUpdate(int length, int x, int y, int w, int h) {
        if (length < this.frameThreshold) {
            this.callbacks.updateRegion(this.connectionId, x, y, w, h, false);
            this.skipFrames = true;
        } else {
            this.skipFrames = false;
        }
    }

    @Override
    public int handleMessage(Message msg) {
        return 0;
    }

    /**
     * Allocates 4096 bytes per record and fills it; the result is not sent anywhere and 0 is
     * always returned.
     */
    private int encodeUserList(Vector userList) {
        byte[] buffer = new byte[userList.size() * 4096];
        this.fillUserList(userList, buffer);
        return 0;
    }

    /**
     * Serialises macro records as a count, then for each record a name length, the name bytes, the
     * key-data size times 4 and the key buffer; returns the total bytes written.
     */
    private int fillUserList(Vector userList, byte[] buffer) {
        int offset = 0;
        int macroCount = userList.size();
        AppLauncher.putInt(buffer, offset, macroCount);
        offset += 4;
        for (int i = 0; i < macroCount; ++i) {
            aten.Macro.MacroRecord record = (aten.Macro.MacroRecord) userList.get(i);
            byte[] nameData = record.getName().getBytes();
            AppLauncher.putInt(buffer, offset, nameData.length);
            offset += 4;
            System.arraycopy(nameData, 0, buffer, offset, nameData.length);
            offset += nameData.length;
            AppLauncher.putInt(buffer, offset, record.getData().size() * 4);
            offset += 4;
            offset += MacroManager.getInstance().fillKeyBuffer(record.getData(), buffer, offset);
        }

        return offset;
    }

    public int getUserId() {
        return userId;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    /**
     * @return the serverIndex
     */
    public int getServerIndex() {
        return serverIndex;
    }

    public CommandSender getProtocolWriter() {
        return protocolWriter;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
