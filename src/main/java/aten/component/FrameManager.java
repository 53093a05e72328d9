/*
 * Builds and switches the windows of one device viewer: a decorated 1024x768 root frame, an
 * undecorated always-on-top screen-sized frame, a status-label frame that carries the OSD toolbar,
 * and an undecorated full-screen frame with a 40-pixel toolbar dialog above it. The single layered
 * pane from PanelManager for this device index is moved between the root, screen-sized and
 * full-screen frames by switchToPrimary, switchToSecondary and setFullScreen, each of which
 * empties the pane's current parent before adding it to the target. useDefaultRootFrame picks the
 * screen-sized frame over the root frame, and fullScreenFlag forces the next switch to reattach
 * the pane even when the mode is unchanged. showDevices creates the toolbar and device menu and
 * must run before applyConfig, which uses the toolbar.
 */
package aten.component;

import aten.AppState;
import aten.ByteUtil;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession2;
import aten.CC2000Agent.PortBinding;
import aten.DevicePort;
import aten.Macro.MacroKeyFilter;
import aten.Macro.MacroModFrame;
import aten.Macro.MacroStore;
import aten.OSDToolBar.OSDToolBar;
import aten.core.AppSettings;
import aten.utils.CCModeStore;
import aten.utils.Data.DisplaySettings;
import aten.utils.ImageLoader;

import com.jalvoro.javaclient.ProductInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class FrameManager implements ActionListener {
	JFrame rootFrame;
	private JFrame hiddenFrame;
	public boolean useDefaultRootFrame = false;
	JFrame mainFrame = null;
	OSDToolBar toolBar = null;
	private ActionListener menuListener = null;
	private JLabel statusLabel = null;
	
	public JFrame realTvFrame = null;
	
	private String title = "CC Viewer";

	private String[] dpyCfg = null;
	private boolean fullScreenFlag = false;

	private JLayeredPane fullScreenPanel = new JLayeredPane();
	JDialog fullScreenDialog = null;
	
	ImageIcon stationIcon = ImageLoader.loadImageIcon("stationon.gif");
	ImageIcon portIcon = ImageLoader.loadImageIcon("porton.gif");
	ImageIcon bladeIcon = ImageLoader.loadImageIcon("blade.gif");
	ImageIcon slotIcon = ImageLoader.loadImageIcon("slot.gif");

	/**
	 * Keyed by the autoboxed device index in insertion order; a second manager built with the same
	 * index replaces the earlier entry.
	 */
	private static Map instances = new LinkedHashMap();
	private int deviceIndex = -1;
	
	/**
	 * The status-label frame is created and shown before the popup frames, and the instance is
	 * registered only after all windows exist.
	 */
	public FrameManager(int index) {
		deviceIndex = index;
		dpyCfg = initCfg();	
		title = ProductInfo.getProductTitle();
		
		rootFrame = new JFrame(title);
		rootFrame.setIconImage(ImageLoader.loadImage(ProductInfo.getLogoFileName()));
		rootFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		
		rootFrame.setSize(1024, 768);		
		rootFrame.getContentPane().add(PanelManager.getInstance(deviceIndex).getLayeredPane());
		rootFrame.addWindowListener(new FrameFocusListener(this));
		rootFrame.addComponentListener(new MainComponentListener(this));
		
		hiddenFrame = new JFrame(title);
		hiddenFrame.setIconImage(ImageLoader.loadImage(ProductInfo.getLogoFileName()));
		hiddenFrame.setUndecorated(true);
		hiddenFrame.setAlwaysOnTop(true);
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		hiddenFrame.setSize(size);
		hiddenFrame.setLocation(0, 0);
		
		createLabelFrame();
		createPopupFrames();
		
		
		instances.put(deviceIndex, this);
	}
	
	
	
	
	public OSDToolBar getToolBar() {
		return toolBar;
	}

	/**
	 * Reads at most 20 lines of a classpath resource into a fixed array; if the resource is
	 * missing or a read fails, the exception is swallowed and the remaining entries stay null.
	 */
	private static String[] initCfg() {
		String[] lines = new String[20];
		try {
			ClassLoader cl = FrameManager.class.getClassLoader();
			URL ulr = cl.getResource("resources/images/cfg.gif");
			BufferedReader br = new BufferedReader(new InputStreamReader(ulr.openStream()));
			for (int i = 0;; ++i) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				lines[i] = line;
				// The line is stored before this check, so index 19 is the last one filled and the
				// array never overflows.
				if (i >= 19) {
					break;
				}
			}
		} catch (Exception ex) {
		}
		return lines;
	}

	private void createPopupFrames() {
		fullScreenPanel.setLayout(null);
		fullScreenPanel.setOpaque(true);
		fullScreenPanel.add(new FloatingToolbar(deviceIndex), JLayeredPane.POPUP_LAYER);		
		fullScreenPanel.setBackground(Color.black);		

		fullScreenDialog = new JDialog((Frame) null, "xx",false);
		fullScreenDialog.setUndecorated(true);
		fullScreenDialog.setResizable(false);		
		fullScreenDialog.setAlwaysOnTop(true);		
		
		fullScreenDialog.getContentPane().add(fullScreenPanel);		

		
		
		realTvFrame = new JFrame(title + " - Real TV");
		realTvFrame.setIconImage(ImageLoader.loadImage(ProductInfo.getLogoFileName()));		
		realTvFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		realTvFrame.setLayout(null);
		realTvFrame.setUndecorated(true);		
		
		realTvFrame.addWindowListener(new FrameMinimizeListener(this));
		
		realTvFrame.addComponentListener(new FrameMoveListener(this));
		
		
	}

	private void createLabelFrame() {
		JFrame frame = new JFrame(title);
		frame.setIconImage(ImageLoader.loadImage(ProductInfo.getLogoFileName()));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JLabel label = new JLabel("");
		label.setForeground(Color.yellow);
		label.setBackground(Color.black);		
		label.setFont(new Font("Arial", Font.PLAIN, 30));
		label.setHorizontalTextPosition(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.CENTER);
		frame.getContentPane().setBackground(Color.black);
		statusLabel = label;
		frame.getContentPane().add(label);
		frame.setSize(800, 600);
		frame.setUndecorated(false);
		frame.addWindowListener(new FrameCloseListener(this));
		frame.addMouseMotionListener(new FrameHoverListener(this));
		// Setting always-on-top only while the window is shown lifts it above other windows
		// without keeping it pinned there.
		frame.setAlwaysOnTop(true);
		frame.setVisible(true);
		frame.setAlwaysOnTop(false);
		
		mainFrame = frame;
	}

	/**
	 * Publishes the device list and menu into AppState, then attaches the shared OSD toolbar to
	 * the status frame's popup layer. The macro store, macro frame, key filter and macro events
	 * are then set up for this device index.
	 */
	public void showDevices(Vector devices) {
		AppState.devices = devices;
						
		AppState.deviceMenu = buildDeviceMenu(devices);
		AppState.currentMenu = AppState.deviceMenu;
		
		OSDToolBar.sharedSettings = CCModeStore.loadMode(false);		
		AppSettings.modeSettings = OSDToolBar.sharedSettings;
		
		OSDToolBar osdToolbar = OSDToolBar.getInstance();
		osdToolbar.setActionListener(this);
		toolBar = osdToolbar;
		mainFrame.getLayeredPane().add(toolBar, JLayeredPane.POPUP_LAYER);				
		
		if (OSDToolBar.toggleButton != null){
			mainFrame.getLayeredPane().add(OSDToolBar.toggleButton, new Integer(JLayeredPane.POPUP_LAYER.intValue()));
		}
		
		// Starting point left of centre before centerHorizontally adjusts it, clamped to at least
		// 1; with an 800-pixel-wide frame x is 352.
		int x = mainFrame.getWidth()/2 - 48;
		if (x < 1)
			x = 1;
		toolBar.setLocation(x, 0);
		toolBar.centerHorizontally();
		
		MacroStore.initialize();
		MacroModFrame.getInstance(deviceIndex);
		AppSettings.keyFilter = MacroKeyFilter.getInstance(deviceIndex);
		
		com.jalvoro.javaclient.MacroManager.getDefaultInstance(deviceIndex).rebuildEvents();
		
		
		
		AppState.toolBar = OSDToolBar.getInstance();
	}

	/**
	 * The status-label frame is not counted, so this reports only the windows that can hold the
	 * device panel.
	 */
	public boolean isAnyVisible() {
		return (rootFrame.isVisible() || hiddenFrame.isVisible()) || realTvFrame.isVisible();
	}

	/**
	 * Disposes only when os.name contains "linux" in any letter case; elsewhere the frame is left
	 * untouched.
	 */
	public static void disposeFrame(JFrame frame){
		if (frame == null)
			return;
		
		
		String osName = System.getProperty("os.name");
		osName = osName.toLowerCase();
		boolean disposeFlag = false;
		if (osName.indexOf("linux") >= 0){
			disposeFlag = true;
		}
				
		if (disposeFlag)
			frame.dispose();
	}
	
	private void bringToFront(JFrame frame){
		if (frame == null)
			return;
		
		// On Linux the frame's native peer is released first; the following setVisible recreates
		// it.
		disposeFrame(frame);
		
		// The on-top, normal-state, toFront and show sequence runs twice in a row, each time
		// dropping always-on-top again at the end.
		frame.setAlwaysOnTop(true);
		frame.setState(Frame.NORMAL);
		frame.toFront();
		frame.setVisible(true);
		frame.setAlwaysOnTop(false);
		
		frame.setAlwaysOnTop(true);
		frame.setState(Frame.NORMAL);
		frame.toFront();
		frame.setVisible(true);
		frame.setAlwaysOnTop(false);		
	}
	
	public void disposeAll() {
		rootFrame.dispose();
		hiddenFrame.dispose();
		mainFrame.dispose();
		realTvFrame.dispose();
	}

	public void toggleVisible(boolean visible) {
		if (visible == mainFrame.isVisible())
			return;

		setMainVisible(visible);
	}

	/**
	 * Picks the first visible frame in the order root, screen-sized, full-screen, status, and
	 * returns 1 to 4 for that choice. It returns 0 when none is visible; bringToFront then ignores
	 * the null.
	 */
	public int raiseFrame() {
		int result = 0;
		JFrame focused = null;
		
		if (rootFrame.isVisible()){
			result = 1;
			focused = rootFrame;
		}
		else if (hiddenFrame.isVisible()){
			result = 2;
			focused = hiddenFrame;
		}
		else if (realTvFrame.isVisible()){
			result = 3;
			focused = realTvFrame;
		}
		else if (mainFrame.isVisible()){
			result = 4;
			focused = mainFrame;
		}
		
		bringToFront(focused);
		
		return result;
	}
	
	/**
	 * Chooses a frame with the same priority and return codes as raiseFrame, then applies four
	 * 16-bit values read from data.
	 */
	public int restoreBounds(byte[] data, int offset){
		
		int ret = 0;
		JFrame focused = null;
		
		if (rootFrame.isVisible()){
			ret = 1;
			focused = rootFrame;
		}
		else if (hiddenFrame.isVisible()){
			ret = 2;
			focused = hiddenFrame;
		}
		else if (realTvFrame.isVisible()){
			ret = 3;
			focused = realTvFrame;
		}
		else if (mainFrame.isVisible()){
			ret = 4;
			focused = mainFrame;
		}
		
		if (focused != null){
			// The values are read at offset, offset+2, offset+4 and offset+6; the first two become
			// x and y, the fourth the width and the third the height. For example, values 10, 20,
			// 600, 800 give bounds (10, 20, 800, 600).
			int l = ByteUtil.readShort(data, offset );
			int r = ByteUtil.readShort(data, offset + 2);
			int t = ByteUtil.readShort(data, offset + 4);
			int b = ByteUtil.readShort(data, offset + 6);
			
			// width is stored after height
			focused.setBounds(l, r, b, t);
			bringToFront(focused);			
		}
				
		return ret;
	}

	public JFrame getMainFrame() {
		return mainFrame;
	}

	public void setMainVisible(boolean visible) {
		JFrame frame = mainFrame;
		
		
		if (visible) {
			// Showing the status frame while a panel window is up does nothing in grid scroll mode
			// or client view mode; otherwise the full-screen windows are hidden first.
			if (isAnyVisible()) {
				if (PanelManager.getInstance(deviceIndex).getGrid().isScrollMode() || DeviceClientManager.getInstance().isViewMode())
					return;
				
				setFullScreen(false);				
			}
			// Same raise sequence as bringToFront, but without the Linux dispose step.
			frame.setAlwaysOnTop(true);
			frame.setState(Frame.NORMAL);
			frame.toFront();
			frame.setVisible(true);
			frame.setAlwaysOnTop(false);
			
			frame.setAlwaysOnTop(true);
			frame.setState(Frame.NORMAL);
			frame.toFront();
			frame.setVisible(true);
			frame.setAlwaysOnTop(false);
			
		} else {			
			
			frame.setVisible(false);
		}
	}

	/**
	 * slotText is split on commas, one item per entry: "1,3" yields "Slot 1" and "Slot 3" with
	 * session keys "1" and "3", each carrying the port's bladeId as host name.
	 */
	private JMenu buildSlotMenu(DevicePort dfmt) {
		JMenu menu = new JMenu(dfmt.portName);

		String[] idx = dfmt.slotText.split(",");
		Vector slots = new Vector();

		DeviceMenuItem item;
		for (int index = 0; index < idx.length; ++index) {
			item = new DeviceMenuItem("Slot " + idx[index], slotIcon, dfmt);

			item.addActionListener(menuListener);
			slots.add(idx[index]);
			item.sessionKey = idx[index];
			item.hostName = dfmt.bladeId;
			menu.add(item);
		}

		return menu;
	}

	/**
	 * Each device submenu is created on its first binding, so devices without bindings get none.
	 * Ports with both bladeId and slots become slot submenus; others become single items.
	 * Rebuilding replaces menuListener.
	 */
	private JMenu buildDeviceMenu(Vector devices) {
		JMenu rootMenu = new JMenu("Root Devices");
		JMenuItem menuItem = null;
		Vector vporta = null;
		DeviceSession2 df = null;
		JMenu subMenu = null;
		DevicePort dfmt = null;
		Map sessionMap = null;
		// Must be assigned before the loop because buildSlotMenu reads this field for every slot
		// item.
		menuListener = new DeviceMenuActionListener(this);
		for (int index = 0; index < devices.size(); ++index) {
			df = (DeviceSession2) devices.elementAt(index);
			subMenu = null;
			vporta = df.getBindings();
			for (int index2 = 0; index2 < vporta.size(); ++index2) {
				dfmt = ((PortBinding) vporta.elementAt(index2)).getPort();
				if (subMenu == null) {
					subMenu = new JMenu(dfmt.deviceName);
					subMenu.setIcon(stationIcon);
					subMenu.setHorizontalTextPosition(JMenu.RIGHT);
					rootMenu.add(subMenu);
				}				
				
				
				sessionMap = null;				
				
				if (dfmt.bladeId != null && dfmt.slotText != null) {
					menuItem = buildSlotMenu(dfmt);
					menuItem.setIcon(bladeIcon);
				} else {
					menuItem = new DeviceMenuItem(dfmt.portName, portIcon, dfmt);
					menuItem.addActionListener(menuListener);
				}
				
				subMenu.add(menuItem);
			}
		}
		return rootMenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the "Exit" command is handled, by shutting down the client manager; every other
		// command is ignored.
		String s = e.getActionCommand();
		if (s.equals("Exit")) {			
			DeviceClientManager.getInstance().shutdown();
			
		}
	}

	public void setStatusText(String text) {
		if (statusLabel != null)
			statusLabel.setText(text);
	}

	public Point getLocation() {
		return rootFrame.getLocation();
	}

	/**
	 * Treats the argument as an unsigned 16-bit value and returns it as signed, so coordinates
	 * left of or above the primary screen survive; 65436 becomes -100, while 100 stays 100.
	 */
	private int toUnsignedShort(int number) {
		if (number >= Short.MAX_VALUE + 1)
			return ByteUtil.toShort(number - 65536);
		else
			return ByteUtil.toShort(number);
	}

	/**
	 * true means switch the status frame to undecorated full screen, false means back to a
	 * resizable decorated window; nothing happens if it is already in the requested state.
	 */
	private void toggleDecorations(boolean decorated) {
		if (decorated == mainFrame.isUndecorated())
			return;
		JFrame frame = mainFrame;
		
		if (decorated) {
			// The frame is disposed first because AWT refuses setUndecorated on a displayable
			// frame.
			frame.dispose();
			frame.setUndecorated(true);
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setBounds(0, 0, size.width, size.height);
			frame.setResizable(false);

			
		} else {
			frame.dispose();
			frame.setUndecorated(false);
			frame.setResizable(true);
		}
	}

	/**
	 * The pair (65535, 65535) moves the panel into the screen-sized frame and makes the status
	 * frame full screen. Any other pair moves the panel to the root frame and places the root and
	 * status frames at the converted coordinates.
	 */
	public void setPosition(int x, int y) {
		if (x == 65535 && y == 65535) {
			switchToSecondary();
			toggleDecorations(true);
			
		} else {
			switchToPrimary();
			rootFrame.setLocation(toUnsignedShort(x), toUnsignedShort(y));
			toggleDecorations(false);
			mainFrame.setLocation(toUnsignedShort(x), toUnsignedShort(y));
		}
	}

	/**
	 * The size is applied only in the positioned case, because the special pair already sized the
	 * status frame to the screen.
	 */
	public void setBounds(int x, int y, int width, int height) {
		setPosition(x, y);
		if (!(x == 65535 && y == 65535))
			mainFrame.setSize(width, height);
	}

	public void applyConfig(DisplaySettings cfg) {
		if (cfg == null)
			return;
		CC2000Agent.log(cfg.screen);
		if (cfg.screen != null) {
			// Requires showDevices to have run, since toolBar is null until then.
			toolBar.restoreState(cfg.screen);			
		}
	}

	/**
	 * toggle is the wanted visibility. When flag9 is set and the root and screen-sized frames
	 * already match it, the call returns 0 without acting; otherwise it returns 1.
	 */
	public int showFrames(boolean toggle, boolean flag9) {
		if (flag9) {
			boolean visible = hiddenFrame.isVisible() || rootFrame.isVisible();
			if (visible == toggle)
				return 0;
		}

		if (!toggle) {
			hiddenFrame.setVisible(false);
			rootFrame.setVisible(false);
		} else {
			JFrame frame = rootFrame;
			if (useDefaultRootFrame)
				frame = hiddenFrame;

			frame.setVisible(true);
			// The screen-sized frame is permanently always-on-top from the constructor, so only
			// the root frame gets the temporary on-top toggle.
			if (!useDefaultRootFrame)
				frame.setAlwaysOnTop(true);
			if (frame.getState() != Frame.NORMAL)
				frame.setState(Frame.NORMAL);
			frame.toFront();

			if (!useDefaultRootFrame)
				frame.setAlwaysOnTop(false);
		}

		return 1;
	}

	public void setFullScreen(boolean fullScreen) {
		JFrame frame = realTvFrame;

		if (fullScreen) {			
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setExtendedState(Frame.MAXIMIZED_BOTH);
			frame.setLocation(0,0);
			frame.getContentPane().removeAll();			
			
			// The dialog holding the floating toolbar fills a strip this high at the top; the
			// panel fills the rest. On a 1920x1080 screen the dialog is 1920x40 and the panel is
			// placed at y=40 with size 1920x1040. Explicit bounds are needed because realTvFrame
			// has a null layout.
			int toolbarHeight = 40;
			fullScreenDialog.setLocation(0,0);
			fullScreenDialog.setSize(size.width, toolbarHeight);			
			fullScreenDialog.setVisible(true);
			
			// Empties whichever container currently holds the panel, so it can be added to the
			// full-screen frame.
			PanelManager.getInstance(deviceIndex).getLayeredPane().getParent().removeAll();			
			
			JLayeredPane layeredPane = PanelManager.getInstance(deviceIndex).getLayeredPane();
			
			layeredPane.setBounds(0, toolbarHeight, size.width, size.height - toolbarHeight);
			
			frame.getContentPane().add(layeredPane);
			
			frame.validate();
					
			frame.setVisible(true);
			frame.setAlwaysOnTop(true);
			frame.setState(Frame.NORMAL);
			frame.toFront();
			frame.setVisible(true);
			frame.setAlwaysOnTop(false);		
			
			frame.setAlwaysOnTop(true);
			frame.setState(Frame.NORMAL);
			frame.toFront();
			frame.setVisible(true);
			frame.setAlwaysOnTop(false);					
			
			// Marks full-screen mode so the next switchToPrimary or switchToSecondary reattaches
			// the panel; turning full screen off only hides the windows and leaves the panel in
			// realTvFrame.
			fullScreenFlag = true;			
			
			setMainVisible(false);			
		} else {
			fullScreenDialog.setVisible(false);
			frame.setVisible(false);
		}

	}

	public void raiseMain(boolean visible) {
		if (visible) {
			
			JFrame frame = rootFrame;
			if (useDefaultRootFrame)
				frame = hiddenFrame;
			Dimension size = frame.getRootPane().getContentPane().getSize();
			Dimension dimension = frame.getRootPane().getContentPane().getComponent(0).getSize();
			// Requires the chosen frame's content pane to hold a JLayeredPane as its first child,
			// or the cast and lookup throw.
			int listenerCount = ((JLayeredPane) frame.getRootPane().getContentPane().getComponent(0)).getComponentListeners().length;
			
			frame.setVisible(true);
			
			size = frame.getRootPane().getContentPane().getSize();
			dimension = frame.getRootPane().getContentPane().getComponent(0).getSize();
			if (!useDefaultRootFrame)
				frame.setAlwaysOnTop(true);
			
			if (frame.getState() != Frame.NORMAL)
				frame.setState(Frame.NORMAL);
			
			frame.toFront();

			if (!useDefaultRootFrame)
				frame.setAlwaysOnTop(false);
			
			frame.setVisible(true);
		}
	}

	/**
	 * Returns early only when already in screen-sized mode and not leaving full screen; otherwise
	 * it hides the root frame and moves the panel into the screen-sized frame.
	 */
	public void switchToSecondary() {		
		if (useDefaultRootFrame && !fullScreenFlag)
			return;
		fullScreenFlag = false;		
		useDefaultRootFrame = true;		
		rootFrame.setVisible(false);
		PanelManager.getInstance(deviceIndex).getLayeredPane().getParent().removeAll();
		hiddenFrame.getContentPane().add(PanelManager.getInstance(deviceIndex).getLayeredPane());
	}

	public void switchToPrimary() {
		if (!useDefaultRootFrame && !fullScreenFlag)
			return;
		fullScreenFlag = false;
		useDefaultRootFrame = false;
		hiddenFrame.setVisible(false);
		PanelManager.getInstance(deviceIndex).getLayeredPane().getParent().removeAll();
		rootFrame.getContentPane().add(PanelManager.getInstance(deviceIndex).getLayeredPane());
	}
	
	/**
	 * Builds the windows for device index 0 only; no devices or toolbar are loaded.
	 */
	public static void main(String[] args){
		new FrameManager(0);
	}
}
