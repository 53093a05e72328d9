/*
 * Runs the viewer window for one remote session. It stacks a scrollable video canvas, a
 * multi-channel grid, an overlay panel, a toolbar and an internal preview frame in a layered pane,
 * and turns local mouse and key events into handler calls. init must run after construction and
 * before onConnected or any event, because nearly every method uses the panels, settings, handler
 * and display scaler that init assigns. A fixed-rate timer calls tick every 40 ms for edge
 * scrolling, dialog auto-close, delayed focus checks and frame refresh. A static map keyed by
 * session ID lets other code find the viewer for a session. Switching full screen disposes the
 * frame and shows it again with the other decoration state.
 */
package com.jalvoro.javaclient;

import aten.Macro.MacroModFrame;
import aten.AppState;
import aten.VideoWallController;
import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession2;
import aten.core.ModeUpdater;
import aten.utils.ImageLoader;
import aten.utils.Data.DataConversion;

import com.jalvoro.javaclient.jni.JniInterfaceClass;
import com.jalvoro.javaclient.product.session.DebugUtil;
import com.main.MyApplet;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Main viewer window of the client. This frame hosts the remote display and
 * the on-screen toolbar, and forwards mouse/keyboard events to the remote
 * host. It also handles fullscreen/windowed switching, zoom control, macro
 * playback, calibration, snapshot capture, and the auto-sync dialog lifecycle.
 */
public class ApplicationFrame extends JFrame implements ModeUpdater, ActionListener, KeyListener,
        MouseListener, MouseMotionListener, MouseWheelListener {

    /**
     * Scaling and fitting state; its source size (remote resolution) gates mouse dispatch, window
     * sizing and snapshots, and a width of zero means no video yet.
     */
    private DisplayScaler displayConfig;
    /**
     * Image source for the canvas; it is redrawn on layout and lock changes, ticked by the timer,
     * and supplies the snapshot image.
     */
    CanvasPainter frameSource;
    /**
     * Created in init with one repeating RefreshTask and cancelled in close.
     */
    private Timer timer;
    /**
     * Receives numbered commands through processCommand, plus mouse events, messages and releases
     * from this frame.
     */
    public Product handler;
    DisplaySettings settings;

    /**
     * Requested full-screen state. isFullscreen reports the actual state (undecorated), and
     * refreshLayout toggles when the two differ.
     */
    private boolean fullscreen;
    /**
     * One 1x1 cursor shared by all instances and created lazily in init; image type 2 is ARGB,
     * whose pixels start fully transparent, so the pointer disappears over the canvas.
     */
    private static Cursor blankCursor = null;
    private KeyHandler inputHandler;
    private MacroModFrame macroFrame;
    boolean initialized = false;

    /**
     * Parses incoming packets in onEvent and reports whether another user holds the lock, and the
     * lock message.
     */
    MessageBoardDialog mouseHandler = null;
    /**
     * Last device status from setDeviceInfo; its subMode picks the virtual media behaviour and its
     * softkeyMode is copied into the settings.
     */
    private ClipboardData deviceInfo = null;
    /**
     * Native keyboard hook, or null when none was supplied or when enabling it reported an error.
     */
    private JniInterfaceClass jniHook;
    private boolean soundOn = true;

    /**
     * Scroll/mouse origin passed to handler.setMousePosition; most call sites zero it in place,
     * while scrollBy replaces it with the new canvas origin.
     */
    private java.awt.Point scrollPoint = new java.awt.Point();
    CommandChannel session;
    /**
     * Value returned by isRemoteMode, which selects the channel-grid layout, forces cursor mode 0
     * and makes Escape leave the grid.
     */
    private boolean showCursor = false;
    /**
     * Gates sendChannelInfo and whether captureImage reads from the grid panel.
     */
    private boolean channelMode = false;
    boolean viewOnly = false;

    /** multiple channel view panel */
    GridPanel tvPanel;
    /**
     * Set while the native key hook is installed, so enableKeyHook does not install it twice.
     */
    boolean hookActive;

    public AudioStreamPlayer listener = null;
    /**
     * Decimal number parsed from the channel's shortcut text; bits 0x40 and 0x80 control how
     * Alt+F4 is handled in keyPressed.
     */
    int shortcutFlags = 0;

    /**
     * Moves the real pointer back to the centre in relative mouse mode; stays null if it could not
     * be created.
     */
    private java.awt.Robot robot;

    /**
     * This frame by default. In embedded sessions switchToEmbedded casts it to MyApplet and moves
     * the content pane into it.
     */
    java.awt.Container hostContainer = null;
    PreviewPanel previewPanel = new PreviewPanel();

    JInternalFrame multiViewFrame = new JInternalFrame();
    /**
     * Set to this in init and cleared first in close, so the window-state helpers do nothing once
     * the viewer is closing.
     */
    public ApplicationFrame hostWindow = null;

    public aten.VideoWallController hostInfo = null;

    public boolean autoScale = false;

    public boolean inputEnabled = true;

    private ClientSession sessionInfo = null;
    private boolean accessRequested = false;

    /**
     * Values read from two-digit decimal fields in init for connect modes 6 and 7, stored minus
     * one; otherwise 0.
     */
    public byte remoteWidthIndex = 0;
    public byte remoteHeightIndex = 0;

    /**
     * Stays -1 only for the private constructor; the public one copies the session's target ID.
     */
    private int sessionId = -1;

    /**
     * Raw map from boxed session ID to viewer. Each public construction adds an entry, and a
     * second viewer for the same target ID replaces the first.
     */
    private static Map instances = new java.util.LinkedHashMap();

    /**
     * Looks up an existing viewer instance by session ID.
     *
     * @param sessionId the session ID to search for
     * @return the matching ApplicationFrame, or null
     */
    public synchronized static ApplicationFrame findInstance(int sessionId) {
        // Synchronized on the class so lookups do not interleave; the int key is autoboxed to
        // Integer to match the keys the constructor stores, and an unknown ID gives null.
        ApplicationFrame instance = null;
        if (instances.containsKey(sessionId)) {
            instance = ((ApplicationFrame)instances.get(sessionId));
        }
        return instance;
    }

    /**
     * Preview zoom percentage used by setZoomPercent; 0 means no zoom has been applied.
     */
    int zoomPercent = 0;

    /**
     * Time of the last disableKeyHook; checkSwitchFocus acts on focusPending only after more than
     * 1000 ms have passed since then.
     */
    long lastFocusTime = 0;
    boolean focusPending = false;
    /**
     * When focusStage is 1, tick records focusStart, and once a second has passed it makes the
     * window focusable again and moves to stage 2.
     */
    int focusStage = 0;
    long focusStart = 0;

    /**
     * Auto-sync dialog that tick disposes once it has been open for more than 4000 ms (0xfa0).
     */
    private AutoSyncDialog dialogWindow = null;
    private long dialogOpenedAt = 0;

    /**
     * Mode last returned by updateCursorMode; a change is what triggers the title, status and
     * macro-state updates.
     */
    private int cursorLastMode = 0;
    /**
     * Set after the robot moves the pointer, so that the next move event is dropped instead of
     * being sent as a large relative jump.
     */
    boolean skipMove = false;
    int lastMouseX;
    int lastMouseY;

    /**
     * Middle third of the viewport, recomputed in onResized. In relative mode, leaving it sends
     * the pointer back to localOffset, the viewport centre.
     */
    Rectangle localArea = new Rectangle(0, 0, 320, 200);
    java.awt.Point localOffset = new java.awt.Point(0, 0);
    java.awt.Point lastPoint = new java.awt.Point(0, 0);
    int deltaX = 0;
    int deltaY = 0;
    /**
     * Macro state saved when relative mode starts; -1 means nothing has been saved yet.
     */
    int savedCursorMode = -1;
    private javax.swing.JLayeredPane layers;
    private javax.swing.JScrollPane scrollPane;
    private LayerHost canvasPanel;
    private ToolBarPanel toolbar;
    private BoundsPanel osdPanel;

    /**
     * Pointer position in viewport coordinates for edge scrolling; null while the pointer is
     * outside, which stops scrolling.
     */
    private java.awt.Point hoverPoint;

    /**
     * Tick counter for edge scrolling. Bit 0x8000 marks that scrolling has already started, which
     * cuts the start-up delay to nothing.
     */
    private int edgeScrollCount;

    /**
     * Window state and normal-state bounds saved before going full screen, restored when returning
     * to windowed mode; resizeWindow also uses savedBounds for MaximizeTask.
     */
    private int savedExtendedState = 0;
    private java.awt.Rectangle savedBounds = null;

    private BasicComboPopup popupMenu = null;

    /**
     * Makes this frame the display container until an embedded host takes over.
     */
    private ApplicationFrame() {
        hostContainer = this;
    }

    public ApplicationFrame(ClientSession session) {
        this();
        this.sessionInfo = session;
        this.sessionId = this.sessionInfo.getTargetId();
        // Registers the viewer at construction time, before init, so findInstance can already
        // return it.
        instances.put(this.sessionId, this);
    }

    public void refreshView() {
        if (frameSource != null) {
            frameSource.redraw();
        }
    }

    public int getSessionId() {
        return sessionId;
    }

    public ClientSession getSession() {
        return sessionInfo;
    }

    /**
     * (-1,-1) means the viewer is full screen (undecorated); null means init has not run or close
     * has started.
     */
    public java.awt.Point getWindowLocation() {
        if (hostWindow != null) {
            if (hostWindow.isUndecorated()) {
                return new java.awt.Point(-1, -1);
            } else {
                return hostWindow.getLocation();
            }
        }
        return null;
    }

    /**
     * Style 1 means full screen and style 2 means keep the current mode and location; any other
     * style means windowed at (x,y). toggleScale flips the mode, so it is only called when the
     * current mode differs from the one requested.
     */
    public void applyWindowState(boolean visible, int x, int y, int style) {
        if (hostWindow != null) {
            if (style == 1) {
                if (!hostWindow.isUndecorated()) {
                    hostWindow.toggleScale();
                }
            } else if (style != 2) {
                if (hostWindow.isUndecorated()) {
                    hostWindow.toggleScale();
                }
                hostWindow.setLocation(x, y);
            }
            hostWindow.setVisible(visible);
        }
    }

    private byte parseByteField(byte[] src, int offset, int length) {
        // Reads length characters as a radix-10 (0x0a) number and returns it minus one, for
        // example "05" gives 4. Non-digit text throws NumberFormatException, and a range past the
        // array end throws IndexOutOfBoundsException.
        int val = Integer.parseInt(new String(src, offset, length), 0x0a);
        return (byte)(val - 1);
    }

    /**
     * Initializes the viewer window with the given configuration channel,
     * display configuration, frame source, handler, and hook interface.
     *
     * @param channel the command channel with configuration
     * @param displayConfig the display configuration
     * @param frameSource the canvas painter / image source
     * @param handler the remote event handler
     * @param hook the JNI keyboard hook interface (may be null)
     */
    public void init(CommandChannel channel, DisplayScaler displayConfig,
            CanvasPainter frameSource, Product handler, JniInterfaceClass hook) {
        // Set first so that getWindowLocation and applyWindowState work from this point on.
        this.hostWindow = this;

        int connectMode = DeviceSession2.findById(this.sessionId).getConnectMode();

        // In connect mode 6 the two indices come from characters 12-13 and 14-15 of the video wall
        // controller's session bytes, and are left at 0 when those bytes are null.
        if (connectMode == 6) {
            VideoWallController wall = (VideoWallController)VideoWallController.getInstance();
            byte[] s = wall.sessionId;
            if (s != null) {
                this.remoteWidthIndex = this.parseByteField(s, 0x0c, 0x02);
                this.remoteHeightIndex = this.parseByteField(s, 0x0e, 0x02);
            }
        }

        // In connect mode 7 the same offsets are read from the hexadecimal text form of the
        // controller's dongle ID instead.
        if (connectMode == 7) {
            VideoWallController wall = (VideoWallController)VideoWallController.getInstance();
            byte[] d = DataConversion.bytesToHex(wall.dongleId).getBytes();
            this.remoteWidthIndex = this.parseByteField(d, 0x0c, 0x02);
            this.remoteHeightIndex = this.parseByteField(d, 0x0e, 0x02);
        }

        hostWindow.setIconImage(ImageLoader.loadImage(ProductInfo.getLogoFileName()));
        hostContainer = this;
        try {
            // Robot creation can throw AWTException, for example in restricted environments; the
            // error is logged and relative mode then just skips pointer recentering.
            this.robot = new java.awt.Robot();
        } catch (java.awt.AWTException e) {
            Logger.getLogger(ApplicationFrame.class.getName()).log(Level.SEVERE, null, e);
        }
        this.cursorLastMode = 0;
        this.hookActive = false;
        this.viewOnly = false;
        this.session = channel;
        String shortcut = channel.getShortcutText();
        this.shortcutFlags = 0;
        // Empty or null text leaves no shortcut flags; text that is not a number throws out of
        // init.
        if (shortcut != null && shortcut.length() > 0) {
            this.shortcutFlags = Integer.parseInt(shortcut);
        }
        if (blankCursor == null) {
            blankCursor = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(
                    new BufferedImage(1, 1, 2), new java.awt.Point(0, 0), "");
        }
        jniHook = hook;

        settings = ApplicationRegistry.forSession(this.sessionInfo.getTargetId()).getSettings();
        this.frameSource = frameSource;
        this.handler = handler;
        this.edgeScrollCount = 0;
        this.displayConfig = displayConfig;

        // With empty traversal key sets, Tab and Shift+Tab reach keyPressed and are sent to the
        // remote host instead of moving focus.
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        // Layer order from back to front: video scroll pane and channel grid, overlay panel,
        // toolbar and preview frame, then the shared modal panel.
        layers = new javax.swing.JLayeredPane();
        setContentPane(layers);

        toolbar = new ToolBarPanel(this, this);
        osdPanel = new BoundsPanel();
        toolbar.setDockListener(osdPanel);
        canvasPanel = new LayerHost(this.frameSource, this);
        scrollPane = new javax.swing.JScrollPane(canvasPanel);
        tvPanel = new GridPanel(this);

        layers.add(scrollPane, javax.swing.JLayeredPane.DEFAULT_LAYER);
        layers.add(tvPanel, javax.swing.JLayeredPane.DEFAULT_LAYER);
        layers.add(osdPanel, javax.swing.JLayeredPane.PALETTE_LAYER);
        layers.add(toolbar, javax.swing.JLayeredPane.POPUP_LAYER);
        // The modal panel is static and shared; Swing removes a component from its old parent when
        // it is added, so the viewer initialised last owns it.
        layers.add(AppState.modalPanel, javax.swing.JLayeredPane.MODAL_LAYER);


        // Replaces the instance created by the field initialiser.
        previewPanel = new PreviewPanel();
        previewPanel.setHandler(this.handler);
        multiViewFrame.setResizable(true);
        multiViewFrame.getContentPane().add(previewPanel);
        multiViewFrame.setTitle("Multi Port Preview");
        Rectangle bounds = settings.getWindowBounds();
        multiViewFrame.setSize(bounds.width, bounds.height);
        // Negative saved coordinates are clamped to 0 so the preview frame does not open above or
        // left of the visible area.
        if (bounds.x < 0) {
            bounds.x = 0;
        }
        if (bounds.y < 0) {
            bounds.y = 0;
        }
        multiViewFrame.setLocation(bounds.x, bounds.y);
        multiViewFrame.setClosable(true);
        multiViewFrame.addInternalFrameListener(new PreviewFrameListener(this));
        multiViewFrame.addComponentListener(new PreviewComponentListener(this));
        multiViewFrame.setVisible(false);
        layers.add(multiViewFrame, javax.swing.JLayeredPane.POPUP_LAYER);
        tvPanel.setVisible(false);
        // The canvas stays 1x1 until onResized gives it a real view rectangle.
        canvasPanel.setBounds(0, 0, 1, 1);
        scrollPane.setBorder(null);
        scrollPane.setSize(100, 100);
        scrollPane.getViewport().setBackground(Color.black);
        setTitle("Java Client");
        this.frameSource.setRenderSettings(settings.getRenderConfig());
        addComponentListener(new FrameComponentListener(this));
        scrollPane.addComponentListener(new ScrollComponentListener(this));
        // The first tick runs after 100 ms and then every 40 ms (25 per second) on the Timer
        // thread, not on the event dispatch thread.
        timer = new Timer();
        RefreshTask refreshTask = new RefreshTask(this);
        timer.scheduleAtFixedRate(refreshTask, 100, 40);
        if (hook != null) {
            hook.setHookComponent(this);
            hook.setCatchSystemKey(settings.isCatchSystemKey());
        }
        addKeyListener(this);
        toolbar.initButtons();
        toolbar.setVisible(true);
        toolbar.setFocusable(false);
        layers.moveToFront(toolbar);
        layers.moveToFront(osdPanel);
        setSize(640, 480);
        // Must run after jniHook is assigned, because the key handler is built with hasHook().
        initKeyHandler();

        MacroManager.getInstance().setHost(this);
        int eventNo = 0;

        // Listeners go on both the panel and its canvas because AWT sends mouse events to the
        // component under the pointer; wheel events are taken only from the canvas.
        addMotionListenerAll(this);
        addMouseListenerAll(this);
        canvasPanel.getCanvas().addMouseWheelListener(this);

        mouseHandler = new MessageBoardDialog(this);
        initialized = true;

        java.awt.Point point = scrollPoint;
        scrollPoint.y = 0;
        point.x = 0;
        // Disabling input methods keeps composed text from replacing the raw key events that are
        // sent to the remote host.
        enableInputMethods(false);

        // The saved location is used only when DialogUtil finds a screen index for it; otherwise
        // the frame is centred on screen.
        if (DialogUtil.findScreenIndex(settings.getSavedLocation()) >= 0) {
            setLocation(settings.getSavedLocation());
        } else {
            setLocationRelativeTo(null);
        }
    }

    public void setZoomPercent(int zoom) {
        // A zoom of 0 only clears the stored value and does not resize; asking for the current
        // zoom again does nothing.
        if (zoom == 0) {
            this.zoomPercent = 0;
            return;
        }
        if (zoom == this.zoomPercent) {
            return;
        }
        this.zoomPercent = zoom;
        if (zoom == 0) {
            return;
        }
        int h = multiViewFrame.getHeight();
        int w = multiViewFrame.getWidth();
        int v;
        int u;
        // Above 100% the height is kept and the width becomes h*100/zoom, for example h=300 at 150
        // gives 200. Otherwise the width is kept and the height becomes w*zoom/100, for example
        // w=400 at 75 gives 300.
        if (this.zoomPercent > 0x64) {
            v = h;
            u = h * 0x64 / this.zoomPercent;
        } else {
            u = w;
            v = w * this.zoomPercent / 0x64;
        }
        if (h != v || w != u) {
            // The preview is resized later on the event dispatch thread, and only when the
            // computed size differs from the current one.
            java.awt.EventQueue.invokeLater(new ResizePreviewTask(this, u, v));
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Creates and initializes the keyboard handler for this viewer instance.
     */
    public void initKeyHandler() {
        inputHandler = new KeyHandler(this, this.hasHook());
        inputHandler.getSoftkeyFrame().init();
        // The key handler shares the key listener of this session's macro frame.
        inputHandler.setKeyListener(MacroModFrame.getInstance(sessionId).keyListener);
    }

    public boolean hasHook() {
        return jniHook != null;
    }

    public Product getHandler() {
        return handler;
    }

    public KeyHandler getKeyHandler() {
        return inputHandler;
    }

    public MacroModFrame getMacroFrame() {
        return macroFrame;
    }

    public CommandChannel getConfig() {
        return session;
    }

    /**
     * Performs a full cleanup and teardown of the viewer window.
     * Releases hook resources, stops timers, disposes panels, and
     * unregisters listeners.
     */
    public void close() {
        // Cleared first so window-state requests made during teardown are ignored.
        this.hostWindow = null;
        settings.saveLocation(getLocation());
        if (jniHook != null) {
            jniHook.setHookComponent(null);
        }
        removeMouseListenerAll(this);
        removeMotionListenerAll(this);
        // A locked softkey frame keeps its mode and layout selection in the settings for the next
        // session.
        if (inputHandler.getSoftkeyFrame().isLocked()) {
            int i = inputHandler.getSoftkeyFrame().softkeyPanel.getPrimaryState();
            int j = inputHandler.getSoftkeyFrame().softkeyPanel.layoutSelector.getSelectedIndex();
            settings.setSoftkeyMode(i);
            settings.setSoftkeyIndex(j);
        }
        // Cancelling stops further ticks; a tick already running still completes.
        timer.cancel();
        toolbar.hideAfterDelay();
        canvasPanel.removeAll();
        toolbar = null;
        canvasPanel = null;
        // Released before dispose so the per-target layer state does not outlive the window.
        LayerManager.getInstance(sessionInfo.getTargetId()).release();
        dispose();
    }

    public ToolBarPanel getToolbar() {
        return toolbar;
    }

    public LayerHost getVideoPanel() {
        return canvasPanel;
    }

    public CanvasPanel getCanvas() {
        return canvasPanel.getCanvas();
    }

    public CanvasPainter getImageSource() {
        return frameSource;
    }

    public DisplayScaler getDisplayConfig() {
        return displayConfig;
    }

    public boolean isRemoteMode() {
        return showCursor;
    }

    public boolean isMenuActive() {
        // Reports the detail dialog's primary field, the same value handleTvCommand sends as arg1.
        return toolbar.getDetailDialog().primary;
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
        // The popup menu is rebuilt because its entries depend on whether the viewer is view-only;
        // view-only also forces the default cursor.
        toolbar.rebuildPopupMenu();
        if (viewOnly) {
            setCursorType(0);
        } else {
            setCursorType(settings.getCursorMode());
        }
    }

    public void addMouseListenerAll(MouseListener listener) {
        canvasPanel.addMouseListener(listener);
        getCanvas().addMouseListener(listener);
    }

    public void addMotionListenerAll(MouseMotionListener listener) {
        canvasPanel.addMouseMotionListener(listener);
        getCanvas().addMouseMotionListener(listener);
    }

    public void removeMouseListenerAll(MouseListener listener) {
        canvasPanel.removeMouseListener(listener);
        getCanvas().removeMouseListener(listener);
    }

    public void removeMotionListenerAll(MouseMotionListener listener) {
        canvasPanel.removeMouseMotionListener(listener);
        getCanvas().removeMouseMotionListener(listener);
    }

    public void onConnected() {
        // Settings are reloaded so the requested full-screen state and zoom reflect the stored
        // values before the layout is applied.
        settings.reload();
        fullscreen = settings.isFullscreen();
        refreshLayout();
        // Only a standalone window changes visibility; the device manager's view mode keeps it
        // hidden.
        if (!this.session.isEmbedded()) {
            DeviceClientManager manager = DeviceClientManager.getInstance();
            if (manager.isViewMode()) {
                setVisible(false);
            } else {
                setVisible(true);
            }
        }
        resizeWindow();
    }

    void refreshLayout() {
        // A fixed zoom always turns auto-scale off; otherwise the auto-scale setting applies.
        displayConfig.setFitMode(settings.isZoomFixed());
        if (settings.isZoomFixed()) {
            displayConfig.setAutoScale(false);
        } else {
            displayConfig.setAutoScale(settings.isAutoScale());
        }
        displayConfig.setFullscreen(isFullscreen());
        if (!displayConfig.isScaled()) {
            displayConfig.clearScale();
        } else {
            displayConfig.applyScale();
        }
        // When the actual mode differs from the requested one, toggleScale rebuilds the window.
        // Otherwise the layout is recomputed now and again after pending events, once sizes have
        // settled.
        if (isFullscreen() != fullscreen) {
            toggleScale();
        } else {
            onLayout(null);
            onResized(null);
            java.awt.EventQueue.invokeLater(new RelayoutTask(this));
        }
    }

    public void resizeWindow() {
        // Starts from the default screen size; insets, zoom and the screen search below narrow it
        // to the available area.
        java.awt.Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.GraphicsDevice[] devices = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getScreenDevices();
        java.awt.Point pos = getDisplayContainer().getLocation();
        int widthSum = 0;

        if (getDisplayContainer() == this && devices != null) {
            // With setting 2016 the devices are walked in array order as if laid side by side. For
            // two 1920-wide screens and x=2500, the first screen fails 2500<=1920, so widthSum
            // becomes 1920, and the second screen passes, so its mode size is used.
            if (this.session.getOptions().isSettingEnabled(2016)) {
                int screenLeft = 0;
                int pass = 0;

                for (pass = 0; pass < devices.length; pass++) {
                    java.awt.DisplayMode mode = devices[pass].getDisplayMode();
                    int screenWidth = mode.getWidth();
                    int screenHeight = mode.getHeight();

                    if (pos.x <= widthSum + screenWidth) {
                        if (screenLeft == 1) {
                            dim.width = screenWidth;
                            dim.height = screenHeight;
                        }
                        break;
                    } else {
                        screenLeft = 1;
                        widthSum += screenWidth;
                    }
                }
            }
        }

        // Without a known source size there is nothing to size the window to.
        if (displayConfig.getSourceSize().width == 0) {
            return;
        }

        float zoom = settings.getZoomPercent() / 100.0f;

        java.awt.Insets insets = getDisplayInsets();
        java.awt.Insets insets2 = DialogUtil.getWindowInsets(this);

        // The insets reported by DialogUtil are removed from the screen area, and the frame's own
        // insets (clamped to 0) are added to the video size below.
        dim.width -= insets2.left + insets2.right;
        dim.height -= insets2.top + insets2.bottom;

        int x1 = insets.left + insets.right;
        int y1 = insets.top + insets.bottom;

        if (x1 < 0) {
            x1 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }

        // For example, a 1280x1024 source at 75% gives 960x768 plus the frame insets, and each
        // side is capped at the available screen size.
        int w = (int)(displayConfig.getSourceSize().width * zoom) + x1;
        int h = (int)(displayConfig.getSourceSize().height * zoom) + y1;

        if (w > dim.width) {
            w = dim.width;
        }
        if (h > dim.height) {
            h = dim.height;
        }

        int x = 0;
        int y = 0;

        // A top-level window is centred in the available area unless setting 2016 (written as 2018
        // - 2) is on; otherwise, and when embedded, the current position is kept.
        if (getDisplayContainer() == this && !this.session.getOptions().isSettingEnabled(2018 - 2)) {
            x = (dim.width - w) / 0x02 + insets2.left + widthSum;
            y = (dim.height - h) / 0x02 + insets2.top;
        } else {
            x = pos.x;
            y = pos.y;
        }

        Rectangle rect = new Rectangle(x, y, w, h);

        // Limits maximising to the computed rectangle; toggleScale clears this limit before
        // switching.
        setMaximizedBounds(rect);

        if (!fullscreen && getDisplayContainer() == this) {
            rect = new Rectangle(x, y, w, h);
            // Setting unchanged bounds fires no resize event, so the layout is queued directly;
            // otherwise setBounds triggers componentResized and onLayout.
            if (getDisplayContainer().getBounds().equals(rect)) {
                java.awt.EventQueue.invokeLater(new BoundsAdjustTask(this));
            } else {
                setBounds(x, y, w, h);
            }
        } else {
            if (displayConfig.getSourceSize().width != 0) {
                // In full screen or embedded mode the rectangle is only remembered, and
                // MaximizeTask applies it to the display container on the event dispatch thread.
                savedBounds = rect;
                java.awt.EventQueue.invokeLater(new MaximizeTask(this));
            }
        }
    }

    /**
     * Activates the keyboard hook for system key capture. Logs the result
     * of the JNI hook installation or reports an error if it fails.
     *
     * @param event the triggering event, or null
     */
    public void enableKeyHook(java.awt.event.WindowEvent event) {
        if (jniHook == null || hookActive) {
            return;
        }
        jniHook.setHookComponent(this.getDisplayContainer());
        int result = jniHook.setKeyHook(true);
        hookActive = true;
        // Bit 0x80 of the result marks failure and the low 7 bits are logged as the code. On
        // failure the hook is dropped, so the rest of the frame then acts as if there were no
        // hook.
        if ((result & 0x80) != 0) {
            hookActive = false;
            jniHook = null;
            ApplicationRegistry.getLogger().log("Enable hook error: " + (result & 0x7f));
        } else {
            ApplicationRegistry.getLogger().log("Enable hook");
        }
    }

    boolean isOwnWindow(java.awt.Window window) {
        // Focus moving between the viewer and its softkey frame counts as staying inside the
        // viewer, so the hook stays on.
        if (window == inputHandler.getSoftkeyFrame()) {
            return true;
        }
        if (window == this) {
            return true;
        }
        return false;
    }

    /**
     * Deactivates the keyboard hook unless focus moved to one of this
     * viewer's own windows, and schedules a delayed focus check.
     *
     * @param e the triggering window event, or null
     */
    public void disableKeyHook(java.awt.event.WindowEvent e) {
        // A null event, as in a direct call, always removes the hook. Either way a one-second
        // focus check is armed for checkSwitchFocus.
        if (jniHook != null && (e == null || !isOwnWindow(e.getOppositeWindow()))) {
            ApplicationRegistry.getLogger().log("Disable hook");
            jniHook.setKeyHook(false);
            hookActive = false;
        }
        lastFocusTime = System.currentTimeMillis();
        focusPending = true;
    }

    /**
     * Applies the lock key states to the toolbar indicators, softkey
     * frame, and hook.
     *
     * @param capsLock whether Caps Lock is enabled
     * @param numLock whether Num Lock is enabled
     * @param scrollLock whether Scroll Lock is enabled
     * @param ledFlag1 optional LED flag
     * @param ledFlag2 optional LED flag
     */
    public void setLockKeys(boolean capsLock, boolean numLock, boolean scrollLock,
            boolean ledFlag1, boolean ledFlag2) {
        // The toolbar shows four indicators; only the softkey frame receives ledFlag2, and the
        // native hook only sets the three lock LEDs.
        toolbar.setLedStates(capsLock, numLock, scrollLock, ledFlag1);
        inputHandler.getSoftkeyFrame().setLockStates(capsLock, numLock, scrollLock, ledFlag1, ledFlag2);
        if (jniHook != null) {
            jniHook.setKeyLed(capsLock, numLock, scrollLock);
        }
    }

    public void setDeviceInfo(ClipboardData data) {
        deviceInfo = data;
        // The toolbar may already be null after close. The data must not be null, because its
        // softkeyMode is read unconditionally.
        if (toolbar != null) {
            toolbar.updateStatus(data);
        }
        settings.setSoftkeyMode(deviceInfo.softkeyMode);
    }

    public ClipboardData getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void setVisible(boolean visible) {
        // Every visibility change recomputes the layout, including the hide and show steps of the
        // full-screen toggles.
        super.setVisible(visible);
        onLayout(null);
    }

    public java.awt.Container getDisplayContainer() {
        // An embedded, windowed session measures the host container; full screen and standalone
        // sessions measure this frame. The size and inset getters below use the same rule.
        if (!fullscreen && this.session.isEmbedded()) {
            return hostContainer;
        }
        return this;
    }

    public int getDisplayWidth() {
        if (!fullscreen && this.session.isEmbedded()) {
            Container p = hostContainer;
            return p.getWidth();
        }
        return getWidth();
    }

    public int getDisplayHeight() {
        if (!fullscreen && this.session.isEmbedded()) {
            Container p = hostContainer;
            return p.getHeight();
        }
        return getHeight();
    }

    public java.awt.Insets getDisplayInsets() {
        if (!fullscreen && this.session.isEmbedded()) {
            return hostContainer.getInsets();
        }
        return getInsets();
    }

    /**
     * Recalculates the layout of all viewer panels in response to a component
     * resize event. Adjusts the TV panel, scroll viewport, toolbar, multi-view
     * frame, and emits local-mode sizing commands if applicable.
     *
     * @param e the triggering ComponentEvent, or null
     */
    public void onLayout(java.awt.event.ComponentEvent e) {
        // The usable area is the display size minus its insets, for example an 800x600 frame with
        // a 30 px top inset and 8 px on the other sides leaves 784x554.
        java.awt.Insets insets = getDisplayInsets();
        int w = getDisplayWidth() - (insets.left + insets.right);
        int h = getDisplayHeight() - (insets.bottom + insets.top);

        if (isRemoteMode()) {
            tvPanel.setBounds(0, 0, w, h);
            tvPanel.revalidate();
        }

        displayConfig.fitToViewport(scrollPane, w, h);

        toolbar.resizeToContent();
        int i = multiViewFrame.getX();
        int j = multiViewFrame.getY();
        // The preview frame is first kept at non-negative coordinates and then pulled in from the
        // right and bottom edges; when it is larger than the area, the second clamp wins and a
        // coordinate can become negative.
        if (i < 0) {
            i = 0;
        }
        if (j < 0) {
            j = 0;
        }

        int k = multiViewFrame.getWidth();
        int l = multiViewFrame.getHeight();
        if (i + k > w) {
            i = w - k;
        }
        if (j + l > h) {
            j = h - l;
        }

        multiViewFrame.setLocation(i, j);
        if (!isRemoteMode()) {
            // Outside grid mode the handler is sent command 7 after every layout pass.
            this.handler.processCommand(7, (Command)null);
        }
    }

    public void onResized(java.awt.event.ComponentEvent event) {
        java.awt.Dimension dim = scrollPane.getViewport().getSize();
        // The scaler turns the viewport size into the canvas view rectangle.
        java.awt.Rectangle rect = displayConfig.computeViewport(dim.width, dim.height);
        frameSource.redraw();

        canvasPanel.setViewRect(rect);
        canvasPanel.revalidate();
        getCanvas().repaint();

        int x = dim.width;
        int y = dim.height;

        // For a 900x600 viewport the central area is (300,200,300,200) and the recentre point is
        // (450,300).
        localArea.setBounds(x / 0x03, y / 0x03, x / 0x03, y / 0x03);
        localOffset.setLocation(x / 0x02, y / 0x02);
    }

    void checkSwitchFocus() {
        boolean flag;

        // Does nothing until focus was lost more than 1000 ms ago, which absorbs short focus swaps
        // such as opening one of the viewer's own dialogs.
        if (!focusPending || System.currentTimeMillis() - lastFocusTime <= 1000) {
            return;
        }
        flag = true;
        if (isActive()) {
            flag = false;
        }
        if (inputHandler.getSoftkeyFrame() != null
                && inputHandler.getSoftkeyFrame().isActive()) {
            flag = false;
        }

        // When neither the viewer nor its softkey frame is active, the softkey frame is hidden and
        // reset and the handler is sent command 2. The pending flag is cleared either way once the
        // delay has passed.
        if (flag) {
            if (inputHandler.getSoftkeyFrame().isVisible()) {
                inputHandler.getSoftkeyFrame().setVisible(false);
            }
            inputHandler.getSoftkeyFrame().softkeyPanel.reset();
            this.handler.processCommand(0x02, (Command)null);
        }
        focusPending = false;
    }

    /**
     * Periodic timer tick that drives edge scrolling, dialog auto-close,
     * delayed focus checks, event handler releases, and image refresh.
     */
    void tick() {
        int scrollX = 0;
        int scrollY = 0;
        // Edge scrolling moves 30 px (0x1e) per step when the pointer is within 50 px (0x32) of a
        // viewport edge.
        int velocity = 0x1e;

        checkSwitchFocus();

        if (hoverPoint != null) {
            int pointerX = hoverPoint.x;
            int pointerY = hoverPoint.y;
            java.awt.Dimension size = scrollPane.getViewport().getSize();

            if (pointerX < 0x32) {
                scrollX = -velocity;
            } else if (size.width - pointerX < 0x32) {
                scrollX = velocity;
            } else {
                scrollX = 0;
            }

            if (pointerY < 0x32) {
                scrollY = -velocity;
            } else if (size.height - pointerY < 0x32) {
                scrollY = velocity;
            } else {
                scrollY = 0;
            }

            if (scrollX != 0 || scrollY != 0) {
                edgeScrollCount = edgeScrollCount + 1;
                int threshold = 0x05;
                // The first scroll needs the count to pass 5, so it starts after six ticks (about
                // 240 ms). The count is then set to 0x8000, and since 0x8001 is greater than the
                // reduced threshold of 2, every later tick scrolls until the pointer leaves the
                // edge zone.
                if ((edgeScrollCount & 0x8000) != 0) {
                    threshold = 0x02;
                }

                if (edgeScrollCount > threshold) {
                    scrollViewport(scrollX, scrollY);
                    edgeScrollCount = 0x8000;
                }
            } else {
                edgeScrollCount = 0;
            }
        }

        // Auto-sync dialogs close after more than 4 seconds, whether they were opened from the
        // toolbar or through showDialog.
        if (dialogWindow != null && System.currentTimeMillis() - dialogOpenedAt > 0xfa0) {
            closeDialog();
        }

        if (focusStage == 1) {
            if (focusStart == 0) {
                focusStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - focusStart > 1000) {
                focusStage = 2;
                setFocusableWindowState(true);
            }
        }

        // These calls run every 40 ms on the timer thread, so each target must tolerate calls from
        // outside the event dispatch thread.
        if (handler != null) {
            handler.release();
        }
        if (inputHandler != null) {
            inputHandler.update();
        }
        frameSource.tick();
        LayerManager.getInstance(sessionInfo.getTargetId()).checkStatusTimeout();
    }

    public void showDialog(javax.swing.JDialog parentDialog) {
        this.handler.isConnected();
        // The open time is recorded so that tick can close the dialog after 4 seconds.
        dialogOpenedAt = System.currentTimeMillis();
        dialogWindow = new AutoSyncDialog(parentDialog, this);
        dialogWindow.setVisible(true);
    }

    public void closeDialog() {
        // Zeroes the shared scroll point in place, whether or not a dialog is open.
        java.awt.Point point = scrollPoint;
        scrollPoint.y = 0;
        point.x = 0;
        if (dialogWindow != null) {
            dialogWindow.dispose();
        }
        dialogWindow = null;
    }

    public void scrollBy(int deltaX, int deltaY) {
        java.awt.Point from = scrollPane.getViewport().getViewPosition();
        java.awt.Point to = canvasPanel.getCanvas().getOrigin();
        java.awt.Dimension vps = scrollPane.getViewport().getSize();

        // Moves the canvas origin by the delta and allows at most a third of the canvas size of
        // empty margin on each side. For w=900, an origin of -400 is clamped to -300; with a 600
        // wide viewport, an origin of 700 overshoots the right side (700+600-900=400 > 300) and
        // becomes 900+300-600=600.
        to.x += deltaX;
        to.y += deltaY;

        int w = canvasPanel.getWidth();
        int h = canvasPanel.getHeight();

        if (to.x < 0 && -to.x > w / 0x03) {
            to.x = -w / 0x03;
        }
        if (to.y < 0 && -to.y > h / 0x03) {
            to.y = -h / 0x03;
        }

        if (to.x + vps.width - w > w / 0x03) {
            to.x = w + w / 0x03 - vps.width;
        }
        if (to.y + vps.height - h > h / 0x03) {
            to.y = canvasPanel.getHeight() + h / 0x03 - vps.height;
        }

        scrollPoint = to;
        canvasPanel.getCanvas().setOrigin(to.x, to.y);
        canvasPanel.getCanvas().repaint();
    }

    private void scrollViewport(int deltaX, int deltaY) {
        // The viewport is only moved when the scaler reports that scrolling applies, and it is
        // clamped so the view stays inside the canvas.
        if (!displayConfig.canScroll()) {
            return;
        }

        java.awt.Point from = scrollPane.getViewport().getViewPosition();
        java.awt.Dimension vps = scrollPane.getViewport().getSize();

        from.x += deltaX;
        from.y += deltaY;

        if (from.x < 0) {
            from.x = 0;
        }
        if (from.y < 0) {
            from.y = 0;
        }

        if (from.x + vps.width > canvasPanel.getWidth()) {
            from.x = canvasPanel.getWidth() - vps.width;
        }
        if (from.y + vps.height > canvasPanel.getHeight()) {
            from.y = canvasPanel.getHeight() - vps.height;
        }

        scrollPane.getViewport().setViewPosition(from);
    }

    /**
     * Handles all menu and button actions for the viewer including
     * settings, macros, snapshots, lock keys, sound, calibration,
     * zoom, and virtual media.
     *
     * @param event the triggering action event
     */
    @Override
    public void actionPerformed(java.awt.event.ActionEvent event) {
        javax.swing.JButton source = null;
        if (event.getSource() instanceof javax.swing.JButton) {
            source = (javax.swing.JButton)event.getSource();
        }

        // The TV and TB prefixes are checked first and case-sensitively; TB commands are sent
        // whole to the handler as command 8.
        if (event.getActionCommand().startsWith("TV")) {
            handleTvCommand(event.getActionCommand());
            return;
        }

        if (event.getActionCommand().startsWith("TB")) {
            sendMessage(event.getActionCommand());
            return;
        }

        if (event.getActionCommand().equalsIgnoreCase("Settings")) {
            handler.refresh();
            // Setting 2018 chooses the video-only dialog over the full settings panel. Only
            // accepted changes reapply the render settings, and in every case the view goes back
            // to the origin.
            if (!this.session.getOptions().isSettingEnabled(2018)) {
                MainPanel mainPanel = new MainPanel(this, settings, frameSource);
                mainPanel.setVisible(true);
                if (mainPanel.isAccepted()) {
                    frameSource.setRenderSettings(settings.getRenderConfig());
                } else {
                    java.awt.Point point = scrollPoint;
                    scrollPoint.y = 0;
                    point.x = 0;
                }
            } else {
                VideoSettingsDialog videoDlg = new VideoSettingsDialog(this, settings, frameSource);
                videoDlg.setVisible(true);
                if (videoDlg.isAccepted()) {
                    frameSource.setRenderSettings(settings.getRenderConfig());
                } else {
                    java.awt.Point point = scrollPoint;
                    scrollPoint.y = 0;
                    point.x = 0;
                }
            }

            scrollPane.getViewport().setViewPosition(new java.awt.Point(0, 0));
            handler.setMousePosition(scrollPoint);

            java.awt.Point point = scrollPoint;
            scrollPoint.y = 0;
            point.x = 0;
        } else if (event.getActionCommand().equalsIgnoreCase("AUTO_SYNC")) {

            // Auto-sync opens only while the handler reports a connection; tick closes it after 4
            // seconds.
            if (handler.isConnected()) {
                dialogOpenedAt = System.currentTimeMillis();
                dialogWindow = new AutoSyncDialog(this, 0);
                dialogWindow.setVisible(true);
            }
        } else if (event.getActionCommand().equalsIgnoreCase("scale")) {
            toggleScale();
        } else if (event.getActionCommand().equalsIgnoreCase("SetLocalCursor")) {
            // The event's modifier field carries the cursor mode (0 default, 1 crosshair, 2
            // hidden), which is applied and also saved.
            setCursorType(event.getModifiers());
            settings.setCursorMode(event.getModifiers());
        } else if (event.getActionCommand().equalsIgnoreCase("Configuration")) {
            ConfigurationDialog configDialog = new ConfigurationDialog(this,
                    true, settings);
            configDialog.setVisible(true);
            if (configDialog.isConfirmed()) {
                toolbar.refreshAll();
                refreshLayout();
                if (jniHook != null) {
                    jniHook.setCatchSystemKey(settings.isCatchSystemKey());
                }
            }
        } else if (event.getActionCommand().equalsIgnoreCase("Zoom100")) {
            // Each preset stores a zoom percentage (100, 75, 50 or 25), then resizes the window to
            // the zoomed source and redoes the layout.
            settings.setZoomPercent(0x64);
            resizeWindow();
            onLayout(null);
        } else if (event.getActionCommand().equalsIgnoreCase("Zoom75")) {
            settings.setZoomPercent(0x4b);
            resizeWindow();
            onLayout(null);
        } else if (event.getActionCommand().equalsIgnoreCase("Zoom50")) {
            settings.setZoomPercent(50);
            resizeWindow();
            onLayout(null);
        } else if (event.getActionCommand().equalsIgnoreCase("Zoom25")) {
            settings.setZoomPercent(0x19);
            resizeWindow();
            onLayout(null);
        } else if (event.getActionCommand().equalsIgnoreCase("Zoomfix")) {

            boolean fixed = settings.isZoomFixed();
            settings.setZoomFixed(!fixed);
            refreshLayout();
        } else if (event.getActionCommand().equals("Exit")) {
            // Exit calls windowClosing directly on every registered window listener with a null
            // event, so each listener must handle null; the frame is not closed here.
            java.awt.event.WindowListener[] listeners = getWindowListeners();
            if (listeners != null) {
                for (int k = 0; k < listeners.length; ++k) {
                    listeners[k].windowClosing(null);
                }
            }
        } else if (event.getActionCommand().equals("About")) {
            new AboutDialog(this, true).setVisible(true);
        } else if (event.getActionCommand().equalsIgnoreCase("Gray")) {

            settings.setGray(!settings.isGray());
            handler.setMousePosition(scrollPoint);
        } else if (event.getActionCommand().equals("SendMouseSyncMode")) {

            Command command = new Command();
            // The mouse sync mode is carried in the event's modifier field and sent as command 1.
            command.value = event.getModifiers();

            handler.processCommand(1, command);
        } else if (event.getActionCommand().equalsIgnoreCase("SoftkeyCmd")) {
            SoftkeyFrame frame = inputHandler.getSoftkeyFrame();
            if (!frame.isVisible()) {
                frame.setVisible(true);
            }
            return;
        } else if (event.getActionCommand().equalsIgnoreCase("Macro")) {
            if (macroFrame == null) {
                macroFrame = MacroModFrame.getInstance(this.sessionId);
            }
            macroFrame.setVisible(true);
            macroFrame.updateHotkeys();
        } else if (event.getActionCommand().equalsIgnoreCase("PlayMacro")) {
            // Without a button source, for example from a menu, the popup is anchored to the
            // toolbar's play-macro button at its right edge and half its height.
            if (source == null) {
                source = toolbar.getPlayMacroButton();
            }
            int popupX = source.getX() + source.getWidth();
            int popupY = source.getY() + source.getHeight() / 0x02;

            BasicComboPopup popup = createPlayMacroPopup();
            // A null popup means there are no user macros, so nothing is shown.
            if (popup != null) {
                toolbar.setVisible(true);
                popup.show(toolbar, popupX, popupY);
            }
        } else if (event.getActionCommand().equalsIgnoreCase("Snapshot")) {
            takeSnapshot();
        } else if (event.getActionCommand().equalsIgnoreCase("CadCmd")) {
            inputHandler.pressKey(17920);
        } else if (event.getActionCommand().equalsIgnoreCase("NumLock")) {
            // Each lock key is sent as a press (0) and then a release (1) of the KeyEvent code
            // (144 Num Lock, 20 Caps Lock, 145 Scroll Lock), 50 ms apart; the pause blocks the
            // calling thread.
            inputHandler.sendKey(0, 144);
            DialogUtil.sleep(50);
            inputHandler.sendKey(1, 144);
        } else if (event.getActionCommand().equalsIgnoreCase("CapsLock")) {
            inputHandler.sendKey(0, 20);
            DialogUtil.sleep(50);
            inputHandler.sendKey(1, 20);
        } else if (event.getActionCommand().equalsIgnoreCase("ScrlLock")) {
            inputHandler.sendKey(0, 145);
            DialogUtil.sleep(50);
            inputHandler.sendKey(1, 145);
        } else if (event.getActionCommand().equalsIgnoreCase("ToggleOsd")) {
            toolbar.toggleVisible();
        } else if (event.getActionCommand().equalsIgnoreCase("CaliMouse")) {
            this.handler.processCommand(5, (Command)null);
        } else if (event.getActionCommand().equalsIgnoreCase("MessageCenter")) {
            AgentClient.getInstance().showWindow(true);
        } else if (event.getActionCommand().equalsIgnoreCase("VMEDIA")) {

            // subMode 0 opens the virtual media dialog and subMode 1 sends data request 2 to the
            // handler; other values, or no device status yet, do nothing.
            if (deviceInfo != null) {
                if (deviceInfo.subMode == 0) {
                    VirtualMediaDialog mediaDialog = new VirtualMediaDialog(this, true);
                    mediaDialog.setVisible(true);
                } else {
                    if (deviceInfo.subMode == 1) {
                        handler.handleData(2, (VMDataStruct)null);
                    }
                }
            }
        } else if (event.getActionCommand().equalsIgnoreCase("Sound")) {
            soundOn = !soundOn;
            setSound(soundOn);
        } else if (event.getActionCommand().equalsIgnoreCase("Brightness")) {
            BrightnessDialog dialog = new BrightnessDialog(this, false,
                    frameSource);
            java.awt.Point p = java.awt.MouseInfo.getPointerInfo().getLocation();
            dialog.positionAt(p.x, p.y);
            dialog.setVisible(true);
        } else if (event.getActionCommand().equalsIgnoreCase("MULTIVIEW")) {

            multiViewFrame.setVisible(true);
        }
    }

    public void reapplySound() {
        setSound(soundOn);
    }

    void setActualSize(boolean actual) {
        settings.setZoomFixed(actual);
        refreshLayout();
    }

    public void setSound(boolean soundOn) {
        this.soundOn = soundOn;
        Command command = new Command();
        // The command value is inverted: 0 turns sound on and 1 mutes it; the audio player's
        // reset-on-empty follows the same state.
        command.value = soundOn ? 0 : 1;

        if (listener != null) {
            listener.setResetOnEmpty(this.soundOn);
        }
        handler.processCommand(6, command);
        toolbar.setSpeakerIcon(this.soundOn);
    }

    @Override
    public void mouseDragged(java.awt.event.MouseEvent event) {
        int mouseX = event.getX();
        int mouseY = event.getY();
        // Dragging past the left or top edge gives negative coordinates, so they are clamped to 0
        // in a rebuilt event, because MouseEvent positions cannot be changed.
        if (mouseX < 0 || mouseY < 0) {
            if (mouseX < 0) {
                mouseX = 0;
            }
            if (mouseY < 0) {
                mouseY = 0;
            }
            event = new java.awt.event.MouseEvent(event.getComponent(),
                    event.getID(), event.getWhen(), event.getModifiersEx(),
                    mouseX, mouseY, event.getClickCount(),
                    event.isPopupTrigger(), event.getButton());
        }
        dispatchMouse(event);
    }

    int updateCursorMode() {
        // View-only and grid mode always force mode 0, whatever the toolbar's sync mode.
        int mode = toolbar.getRemoteMouseSyncMode();
        if (viewOnly) {
            mode = 0;
        }
        if (isRemoteMode()) {
            mode = 0;
        }
        if (mode != cursorLastMode) {
            cursorLastMode = mode;
            aten.Macro.MacroRecord macroRecord = (aten.Macro.MacroRecord)MacroManager
                    .getDefaultInstance(this.sessionInfo.getTargetId()).getMacros().get(5);
            // Entering a non-zero mode saves the state of the macro at index 5 and sets it to 1.
            // The title and status then show its key string, the toolbar is hidden, and in full
            // screen the hint is shown as a locked status.
            if (mode != 0) {
                savedCursorMode = macroRecord.getState();
                macroRecord.setState(1, true);
                String s = " Press " + macroRecord.getKeyString()
                        + " to show local cursor.";
                setTitle(s);

                toolbar.setStatus(s);
                toolbar.setVisible(false);
                MacroManager.getInstance().toggleState = -1;
                if (isUndecorated()) {
                    LayerManager.getInstance(sessionInfo.getTargetId())
                            .showStatusLocked(s, true);
                }
            } else {
                // Leaving the mode restores the saved macro state if one exists, and asks the
                // handler through command 10 for the title text to show.
                if (savedCursorMode >= 0) {
                    macroRecord.setState(savedCursorMode, true);
                }

                Command command = new Command();
                handler.processCommand(10, command);
                setTitle(command.text);

                toolbar.setStatus("");
            }
        }

        return mode;
    }

    private boolean handleRelativeMove(java.awt.event.MouseEvent event) {
        int mouseX = event.getX();
        int mouseY = event.getY();
        // The event after a robot move is only used to record the new position, so the jump back
        // to the centre is not reported as motion.
        if (skipMove) {
            skipMove = false;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return false;
        }
        // For example, a move from (450,300) to (460,295) gives a delta of (10,-5).
        deltaX = mouseX - lastMouseX;
        deltaY = mouseY - lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // Leaving the middle third sends the real pointer to the frame position plus the
        // viewport-centre offset, which keeps room for further motion in every direction.
        if (!localArea.contains(lastMouseX, lastMouseY)) {
            if (robot != null) {
                robot.mouseMove(this.getX() + localOffset.x, this.getY()
                        + localOffset.y);
                skipMove = true;
            }
        }
        return true;
    }

    /**
     * Scales and forwards a mouse event to the remote host, converting it
     * to relative movement when the relative cursor mode is active.
     *
     * @param event the mouse event to dispatch
     * @return the handler's result, or 0 if the event was not forwarded
     */
    int dispatchMouse(java.awt.event.MouseEvent event) {
        // Events are dropped until both the source size and the canvas width are known, which also
        // avoids a divide by zero below.
        if (displayConfig.getSourceSize().width == 0
                || displayConfig.getSourceSize().height == 0
                || getCanvas().getWidth() == 0) {
            return 0;
        }
        int flags = 0;
        int mode = updateCursorMode();
        // Mode 1 is relative: the event is rebuilt with the deltas as its position and bit 1 is
        // set in the flags.
        if (mode == 1) {
            if (!handleRelativeMove(event)) {
                return 0;
            }
            event = new java.awt.event.MouseEvent(event.getComponent(),
                    event.getID(), event.getWhen(), event.getModifiersEx(),
                    deltaX, deltaY, event.getClickCount(),
                    event.isPopupTrigger(), event.getButton());
            flags |= 1;
        }
        int mx = event.getX();
        int my = event.getY();
        if (displayConfig.isScaled()
                && !(event instanceof java.awt.event.MouseWheelEvent)) {
            // Converts canvas pixels to source pixels. The int product is divided as integers
            // before widening, for example x=100 on a 640-wide canvas with a 1280 source gives
            // 200; wheel events are not scaled.
            double sx = mx * displayConfig.getSourceSize().width
                    / getCanvas().getWidth();
            double sy = my * displayConfig.getSourceSize().height
                    / getCanvas().getHeight();
            event = new java.awt.event.MouseEvent(event.getComponent(),
                    event.getID(), event.getWhen(), event.getModifiersEx(),
                    (int)sx, (int)sy, event.getClickCount(),
                    event.isPopupTrigger(), event.getButton());
        }

        // mx and my keep the unscaled values unless the layer manager is showing its overlay, in
        // which case they take the scaled or relative position.
        if (LayerManager.getInstance(sessionInfo.getTargetId()).isNosdShown()) {
            mx = event.getX();
            my = event.getY();
        }

        // Only events from the canvas reach the handler; events from the surrounding panel return
        // 0.
        if (event.getComponent() == canvasPanel.getCanvas()) {
            return handler.handleMouse(event, flags, mx, my);
        }
        return 0;
    }

    @Override
    public void mouseWheelMoved(java.awt.event.MouseWheelEvent event) {
        dispatchMouse(event);
    }

    @Override
    public void mouseMoved(java.awt.event.MouseEvent event) {
        // The viewport coordinates drive both edge scrolling in tick and where the toolbar
        // appears.
        hoverPoint = SwingUtilities.convertPoint(event.getComponent(),
                event.getPoint(), scrollPane.getViewport());
        // The toolbar is revealed only in cursor mode 0, so it stays hidden while the local cursor
        // is hidden.
        if (updateCursorMode() == 0) {
            toolbar.revealAt(hoverPoint.x, hoverPoint.y);
        }
        dispatchMouse(event);
        LayerManager.getInstance(sessionInfo.getTargetId()).refreshStatus();
        event.consume();
    }

    @Override
    public void mouseClicked(java.awt.event.MouseEvent event) {
    }

    @Override
    public void mousePressed(java.awt.event.MouseEvent event) {
        dispatchMouse(event);
    }

    @Override
    public void mouseReleased(java.awt.event.MouseEvent event) {
        dispatchMouse(event);
    }

    @Override
    public void mouseEntered(java.awt.event.MouseEvent event) {
        // In sync modes 0, 2, 4 and 5, entering the canvas sends command 5, the same command as
        // the CaliMouse action.
        if (toolbar.getMouseSyncMode() == 2 || toolbar.getMouseSyncMode() == 4
                || toolbar.getMouseSyncMode() == 5 || toolbar.getMouseSyncMode() == 0) {
            handler.processCommand(5, (Command)null);
        }
    }

    @Override
    public void mouseExited(java.awt.event.MouseEvent event) {
        // Leaving the canvas stops edge scrolling and restores the start-up delay for the next
        // time.
        hoverPoint = null;
        edgeScrollCount = 0;
    }

    public boolean isFullscreen() {
        // The actual state is read from the decoration, not from the requested-state field.
        return isUndecorated();
    }

    private void toggleScale() {
        // The maximum size that resizeWindow gives the window would keep full screen at window size.
        setMaximizedBounds(null);
        // Embedded sessions must also move the content pane between the host and this frame, so
        // they take a separate path.
        if (this.session.isEmbedded()) {
            switchToEmbedded();
        } else {
            switchToWindowed();
        }
        onResized(null);
    }

    private void switchToWindowed() {
        boolean wasFullscreen = isFullscreen();
        // Bounds are saved only in the normal extended state (0), so a maximised window goes back
        // to maximised instead of to a stale size.
        if (!wasFullscreen) {
            savedBounds = null;
            savedExtendedState = getExtendedState();
            if (getExtendedState() == 0) {
                savedBounds = getBounds();
            }
        }

        boolean nextFullscreen = !wasFullscreen;
        fullscreen = nextFullscreen;
        setVisible(false);
        // setUndecorated needs a frame that is not displayable, so the frame is disposed before
        // its decoration is changed.
        dispose();

        displayConfig.setFullscreen(nextFullscreen);
        setUndecorated(nextFullscreen);

        if (nextFullscreen) {
            // Full screen means normal extended state, the size of the screen, and the top-left
            // origin.
            setExtendedState(0);
            setSize(DialogUtil.getScreenSize());
            setLocation(0, 0);
        } else {
            displayConfig.setAutoScale(settings.isAutoScale());
            if (savedBounds != null) {
                // Bounds are restored in normal state first, then the saved extended state, such
                // as maximised, is put back over them.
                setExtendedState(0);
                setBounds(savedBounds);
            }
            setExtendedState(savedExtendedState);
        }
        // Showing the frame again runs onLayout through the setVisible override.
        setVisible(true);
    }

    private void switchToEmbedded() {
        boolean wasFullscreen = isFullscreen();
        if (!wasFullscreen) {
            savedBounds = null;
            savedExtendedState = getExtendedState();
            if (getExtendedState() == 0) {
                savedBounds = getBounds();
            }
        }

        boolean nextFullscreen = !wasFullscreen;
        fullscreen = nextFullscreen;
        setVisible(false);
        dispose();

        displayConfig.setFullscreen(nextFullscreen);
        setUndecorated(nextFullscreen);

        if (nextFullscreen) {
            setExtendedState(0);
            setSize(DialogUtil.getScreenSize());
            setLocation(0, 0);
            // Going full screen takes the layered pane back from the host into this frame.
            setContentPane(layers);
            onLayout(null);
            setVisible(true);
        } else {
            displayConfig.setAutoScale(settings.isAutoScale());
            setVisible(false);

            // Going back to windowed hands the content pane to the host, which must be a MyApplet,
            // sizes it to the host, and installs the key hook again aimed at the host.
            MyApplet applet = (MyApplet)this.hostContainer;
            applet.setContentPane(getContentPane());
            applet.getContentPane().setSize(applet.getSize());

            onLayout(null);
            onResized(null);
            enableKeyHook(null);
        }
    }

    void setCursorType(int mode) {
        boolean showCursor = true;
        // Mode 0 shows the default arrow and mode 1 a crosshair. Mode 2 hides the pointer unless
        // view-only, and the toolbar then follows isRemoteMode's value; every other case shows the
        // toolbar.
        switch (mode) {
            case 0:
                scrollPane.setCursor(java.awt.Cursor
                        .getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                break;
            case 1:
                scrollPane.setCursor(java.awt.Cursor
                        .getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
                break;
            case 2:
                if (!viewOnly) {
                    scrollPane.setCursor(blankCursor);
                    showCursor = this.showCursor;
                }
                break;
        }
        toolbar.setVisible(showCursor);
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    @Override
    public void keyTyped(java.awt.event.KeyEvent event) {
        // With a native hook, only events whose top modifier byte equals the expected value are
        // processed, and that byte is removed first; all other events are consumed and dropped.
        if (jniHook != null) {
            int rawModifiers = event.getModifiers();
            event.setModifiers(rawModifiers & 16777215);
            if ((rawModifiers & -16777216) != -1526726656) {
                event.consume();
                return;
            }
        }
        // The input context's locale is passed on so the key handler can map characters for the
        // local layout.
        inputHandler.handleKey(event, getInputContext().getLocale(), true);
        event.consume();
    }

    @Override
    public void keyPressed(java.awt.event.KeyEvent event) {
        if (jniHook != null) {
            int rawModifiers = event.getModifiersEx();
            event.setModifiers(rawModifiers & 16777215);
            if ((rawModifiers & -16777216) != -1526726656) {
                event.consume();
                return;
            }
        }

        // Ctrl+Alt+Delete is swallowed locally instead of being sent; CadCmd sends it to the
        // remote host.
        if (event.isAltDown() && event.isControlDown()
                && event.getKeyCode() == KeyEvent.VK_DELETE) {
            event.consume();
            return;
        }

        // Flag 0x40 only swallows Alt+F4, and flag 0x80 also stops the handler; 0x40 is tested
        // first, so with both set the handler keeps running.
        if (shortcutFlags != 0) {
            if ((shortcutFlags & 0x40) != 0 && event.isAltDown()
                    && event.getKeyCode() == KeyEvent.VK_F4) {
                event.consume();
                return;
            } else if ((shortcutFlags & 0x80) != 0 && event.isAltDown()
                    && event.getKeyCode() == KeyEvent.VK_F4) {
                event.consume();
                handler.stop();
                return;
            }
        }

        inputHandler.handleKey(event, getInputContext().getLocale(), true);

        LayerManager.getInstance(sessionInfo.getTargetId()).refreshStatus();
        event.consume();
    }

    @Override
    public void keyReleased(java.awt.event.KeyEvent event) {
        // Escape in grid mode exits before the hook filter, so it works even for a release that
        // the filter then drops.
        if (isRemoteMode() && event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            handleTvCommand("TVExit");
        }

        if (jniHook != null) {
            int rawModifiers = event.getModifiersEx();
            event.setModifiers(rawModifiers & 16777215);
            if ((rawModifiers & -16777216) != -1526726656) {
                event.consume();
                return;
            }
        }
        inputHandler.handleKey(event, getInputContext().getLocale(), true);

        LayerManager.getInstance(sessionInfo.getTargetId()).refreshStatus();
        event.consume();
    }

    /**
     * Hides the macro popup and plays the macro at the given position in
     * the user macro list.
     *
     * @param index the zero-based index of the macro to play
     */
    void showPopupAt(int index) {
        if (popupMenu != null) {
            popupMenu.hide();
        }
        // Plays the chosen macro through the toolbar, after hiding the play-macro popup if there
        // is one.
        MacroManager.getInstance().playMacro(toolbar, 100, index);
    }

    private BasicComboPopup createPlayMacroPopup() {
        javax.swing.JComboBox<Object> combo = new javax.swing.JComboBox<Object>();
        // Only the item names reach the combo box. With no initial selection, picking any entry
        // fires the combo's action listener, which plays the selected index.
        combo.removeAllItems();
        java.util.Vector macros = MacroManager.getInstance().getUserMacros();
        int k = macros.size();
        for (int i = 0; i < k; ++i) {
            aten.Macro.MacroRecord record = (aten.Macro.MacroRecord)macros.get(i);
            javax.swing.JMenuItem item = new javax.swing.JMenuItem(record.getName());
            item.setActionCommand(i + "PlaySpecialMacro");
            item.addActionListener(this);
            combo.addItem(item.getText());
        }
        combo.setSelectedIndex(-1);
        popupMenu = new BasicComboPopup(combo);
        combo.addActionListener(new ComboActionListener(this));
        // The popup field is set even when the list is empty, but only a non-empty list is
        // returned for display.
        if (k > 0) {
            return popupMenu;
        }
        return null;
    }

    public javax.swing.JMenu createMacroMenu() {
        javax.swing.JMenu menu = new javax.swing.JMenu("Macro List");
        java.util.Vector macros = MacroManager.getInstance().getUserMacros();
        int k = macros.size();
        for (int i = 0; i < k; ++i) {
            aten.Macro.MacroRecord record = (aten.Macro.MacroRecord)macros.get(i);
            javax.swing.JMenuItem item = new javax.swing.JMenuItem(record.getName());
            item.setActionCommand(i + "PlaySpecialMacro");
            // Each item's listener keeps its own index, so selection does not depend on the action
            // command text.
            item.addActionListener(new MacroMenuItemListener(this, i));
            menu.add(item);
        }
        return menu;
    }

    void takeSnapshot() {
        try {
            String ext = settings.getImageFormat();
            Command command = new Command();
            // Command 11 fills in the text used to build the file name.
            this.handler.processCommand(11, command);
            String filePath = DialogUtil.buildFilePath(
                    settings.getSaveDirectory(), ext, command.text);
            File imgFile = new File(filePath);
            BufferedImage img = frameSource.getImage();
            int w = displayConfig.getSourceSize().width;
            int h = displayConfig.getSourceSize().height;
            // The saved image is cropped from the top-left to the smaller of the source size and
            // the buffer size, so buffer area beyond the remote resolution is left out.
            if (w > img.getWidth()) {
                w = img.getWidth();
            }
            if (h > img.getHeight()) {
                h = img.getHeight();
            }
            BufferedImage subImg = img.getSubimage(0, 0, w, h);
            // Save mode 1 uses the default encoder for the format; mode 0 writes with an explicit
            // quality, for example 85 gives 0.85; other modes write nothing.
            if (settings.getSaveMode() == 1) {
                ImageIO.write(subImg, ext, imgFile);
            } else if (settings.getSaveMode() == 0) {
                float quality = settings.getJpegQuality() / 100.0f;
                ImageWriteParam param = new JPEGImageWriteParam(Locale.getDefault());
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality);
                // Takes the first writer for the format; a format with no writer throws
                // NoSuchElementException, which the IOException handler does not catch.
                ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName(ext).next();
                javax.imageio.stream.ImageOutputStream ios = ImageIO
                        .createImageOutputStream(imgFile);
                writer.setOutput(ios);
                writer.write(null, new javax.imageio.IIOImage(subImg, null, null), param);
                writer.dispose();
                ios.close();
            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
    }

    public void onEvent(PacketData data) {
        mouseHandler.handleMessage(data);
        // When another user holds the lock and no overlay is shown, the frame is redrawn on the
        // event dispatch thread, directly or queued depending on the calling thread.
        if (mouseHandler.isKvmLockedByOther() && !LayerManager.getInstance(sessionInfo.getTargetId()).isNosdShown()) {
            if (SwingUtilities.isEventDispatchThread()) {
                frameSource.redraw();
            } else {
                SwingUtilities.invokeLater(new FrameRefreshTask(this));
            }
        }
        // The status text is refreshed after every packet, including when the lock state has not
        // changed.
        String statusText = mouseHandler.getLockMessage();
        LayerManager.getInstance(sessionInfo.getTargetId()).showStatus(statusText);
    }

    private void sendMessage(String text) {
        Command command = new Command();
        command.text = text;

        this.handler.processCommand(8, command);
    }

    /**
     * Dispatches a TV channel navigation command (next page, previous page,
     * skip, pause, resume, exit) to the grid panel or remote handler.
     *
     * @param command the command string received from the UI
     */
    private void handleTvCommand(String command) {
        // Page and fit commands are handled by the grid panel; skip, pause and resume commands go
        // to the handler as message types 0x65 to 0x6b.
        if (command.equalsIgnoreCase("TVIncrease")) {
            tvPanel.nextPage();
        } else if (command.equalsIgnoreCase("TVDecrease")) {
            tvPanel.previousPage();
        } else if (command.equalsIgnoreCase("TVDecrease")) {
            tvPanel.previousPage();
        } else if (command.equalsIgnoreCase("TVKeep4_3")) {
            tvPanel.toggleFitMode();
        } else if (command.equalsIgnoreCase("TVSkipNext")) {
            Message message = new Message();
            message.type = 0x65;
            this.handler.handleMessage(message);
        } else if (command.equalsIgnoreCase("TVSkipPrev")) {
            Message message = new Message();
            message.type = 0x67;
            this.handler.handleMessage(message);
        } else if (command.equalsIgnoreCase("TVSkipNextn")) {
            Message message = new Message();
            message.type = 0x66;
            this.handler.handleMessage(message);
        } else if (command.equalsIgnoreCase("TVSkipPrevn")) {
            Message message = new Message();
            message.type = 0x68;
            this.handler.handleMessage(message);
        } else if (command.equalsIgnoreCase("TVExit")) {

            // While the detail dialog is active, exit sends type 0x69 with its two selections;
            // otherwise it runs the same path as the Exit action.
            if (toolbar.getDetailDialog().isActive()) {
                Message message = new Message();
                message.type = 0x69;
                message.arg1 = toolbar.getDetailDialog().primary;
                message.arg2 = toolbar.getDetailDialog().secondary;
                this.handler.handleMessage(message);
            } else {
                ActionEvent exitEvent = new ActionEvent(this, 0,
                        "Exit");
                actionPerformed(exitEvent);
            }
        } else if (command.equalsIgnoreCase("TVPause")) {
            Message message = new Message();
            message.type = 0x6a;
            this.handler.handleMessage(message);
        } else if (command.equalsIgnoreCase("TVResume")) {
            Message message = new Message();
            message.type = 0x6b;
            this.handler.handleMessage(message);
        }
    }

    public void sendChannelInfo() {
        // Channel information is sent only in channel mode, as type 0x64 carrying the grid's cell
        // size.
        if (!channelMode) {
            return;
        }
        Message message = new Message();
        message.type = 0x64;
        message.data = tvPanel.getCellSize();

        this.handler.handleMessage(message);
    }

    public void forwardEvent(int address, int height, int pageNum,
            int sourcePort, boolean isSelected) {
        // In grid mode the update goes to the grid panel. Otherwise a positive cell count from the
        // layer manager is sent as a mouse position with x fixed at -1000 and the count as y.
        if (isRemoteMode()) {
            tvPanel.onFrameUpdate(address, height, pageNum, sourcePort,
                    isSelected);
        } else {
            int cells = LayerManager.getInstance(sessionInfo.getTargetId()).refresh(
                    address, height, pageNum, sourcePort, isSelected);
            if (cells > 0) {
                Point point = new Point(-1000, cells);
                handler.setMousePosition(point);
            }
        }
    }

    public BufferedImage captureImage() {
        BufferedImage img = null;
        // The grid image is used only in grid and channel mode; otherwise the layer manager's
        // image, and the frame source when either gives null.
        if (isRemoteMode() && channelMode) {
            img = tvPanel.getCurrentImage();
        } else {
            img = LayerManager.getInstance(sessionInfo.getTargetId()).getCurrentImage();
        }
        if (img == null) {
            img = frameSource.getImage();
        }
        return img;
    }

    @Override
    public void updateVideoSetting(aten.core.CCModeSettings info) {
        // A new video mode resets the view to the origin, passes the scroll point to the handler
        // and then zeroes it.
        scrollPane.getViewport().setViewPosition(new java.awt.Point(0, 0));
        handler.setMousePosition(scrollPoint);
        java.awt.Point point = scrollPoint;
        scrollPoint.y = 0;
        point.x = 0;
    }

    @Override
    public void updateConfigSetting(aten.core.CCModeSettings settings) {
    }

    @Override
    public void setSystemMacro(java.util.Vector macros) {
        // The system macro list is sent to the handler as command 15.
        Command command = new Command();
        command.macros = macros;

        this.handler.processCommand(15, command);
    }

    @Override
    public void notifyOSDRect(java.awt.Rectangle rect) {
        // A present rectangle puts the toolbar in mode 0 and null puts it in mode 4; the rectangle
        // is stored either way.
        if (rect != null) {
            toolbar.setMode(0);
        } else {
            toolbar.setMode(4);
        }
        toolbar.osdRect = rect;
    }

    @Override
    public int requestFitSizeZoom(int width, int height) {
        // Resizes the frame to the requested size and always returns 0.
        setSize(width, height);
        return 0;
    }

    @Override
    public JFrame getTopFrame() {
        return this;
    }

    @Override
    public void setOwnerWindow(java.awt.Window f) {
    }

    public void requestAccess(Command command) {
        // Only the first call in this frame's lifetime sends command 13; the calling thread then
        // sleeps one second, and an interruption is only logged.
        if (accessRequested) {
            return;
        }
        accessRequested = true;
        DebugUtil.logMessage("to kn ,send access right. and sleep 1s");
        getHandler().processCommand(13, command);
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            DebugUtil.logException("ex:", e);
        }
    }


    static class RefreshTask extends java.util.TimerTask {
        final ApplicationFrame af;
        RefreshTask(ApplicationFrame af) { this.af = af; }
        /**
         * Runs tick on the Timer thread every 40 ms.
         */
        public void run() { af.tick(); }
    }

    static class ResizePreviewTask implements Runnable {
        final ApplicationFrame af;
        final int w, h;
        ResizePreviewTask(ApplicationFrame af, int w, int h) { this.af = af; this.w = w; this.h = h; }
        /**
         * Applies the size computed by setZoomPercent on the event dispatch thread.
         */
        public void run() { af.multiViewFrame.setSize(w, h); }
    }

    static class RelayoutTask implements Runnable {
        final ApplicationFrame af;
        RelayoutTask(ApplicationFrame af) { this.af = af; }
        /**
         * Queued layout pass so sizes that settle after the current event are used.
         */
        public void run() { af.onLayout(null); }
    }

    /**
     * Behaves exactly like RelayoutTask; resizeWindow queues it when the bounds did not change.
     */
    static class BoundsAdjustTask extends RelayoutTask {
        BoundsAdjustTask(ApplicationFrame af) { super(af); }
    }

    static class MaximizeTask implements Runnable {
        final ApplicationFrame af;
        MaximizeTask(ApplicationFrame af) { this.af = af; }
        public void run() {
            // Reads savedBounds when it runs, so the latest rectangle applies, and does nothing
            // when it is null.
            if (af.savedBounds != null) {
                af.getDisplayContainer().setBounds(af.savedBounds);
            }
        }
    }

    static class FrameRefreshTask implements Runnable {
        final ApplicationFrame af;
        FrameRefreshTask(ApplicationFrame af) { this.af = af; }
        /**
         * Redraws on the event dispatch thread for onEvent calls that arrive on other threads.
         */
        public void run() { af.frameSource.redraw(); }
    }

    static class FrameComponentListener extends java.awt.event.ComponentAdapter {
        final ApplicationFrame af;
        FrameComponentListener(ApplicationFrame af) { this.af = af; }
        /**
         * A frame resize recomputes the whole layout.
         */
        public void componentResized(java.awt.event.ComponentEvent e) { af.onLayout(e); }
    }

    static class ScrollComponentListener extends java.awt.event.ComponentAdapter {
        final ApplicationFrame af;
        ScrollComponentListener(ApplicationFrame af) { this.af = af; }
        /**
         * A viewport resize recomputes the canvas view and the relative-mouse areas.
         */
        public void componentResized(java.awt.event.ComponentEvent e) { af.onResized(e); }
    }

    static class PreviewFrameListener extends javax.swing.event.InternalFrameAdapter {
        final ApplicationFrame af;
        PreviewFrameListener(ApplicationFrame af) { this.af = af; }
        /**
         * Closing only hides the preview, so the MULTIVIEW action can show the same frame again.
         */
        public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) { af.multiViewFrame.setVisible(false); }
    }

    static class PreviewComponentListener extends java.awt.event.ComponentAdapter {
        final ApplicationFrame af;
        PreviewComponentListener(ApplicationFrame af) { this.af = af; }
        /**
         * Moves and resizes both save the preview bounds, which init restores next time.
         */
        public void componentMoved(java.awt.event.ComponentEvent e) { componentResized(e); }
        public void componentResized(java.awt.event.ComponentEvent e) { af.settings.setWindowBounds(af.multiViewFrame.getBounds()); }
    }

    static class ComboActionListener implements ActionListener {
        final ApplicationFrame af;
        ComboActionListener(ApplicationFrame af) { this.af = af; }
        /**
         * Plays the entry selected in the play-macro combo box.
         */
        public void actionPerformed(ActionEvent e) { af.showPopupAt(((javax.swing.JComboBox) e.getSource()).getSelectedIndex()); }
    }

    static class MacroMenuItemListener implements ActionListener {
        final ApplicationFrame af;
        final int index;
        MacroMenuItemListener(ApplicationFrame af, int index) { this.af = af; this.index = index; }
        /**
         * Plays the macro whose index was fixed when the menu was built.
         */
        public void actionPerformed(ActionEvent e) { af.showPopupAt(index); }
    }
}
