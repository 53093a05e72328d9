package aten.OSDToolBar;

import aten.AppState;
import aten.ByteUtil;
import aten.ConnectionHandler;
import aten.DevicePort;
import aten.ViewerHost;
import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession2;
import aten.Macro.MacroModFrame;
import aten.Macro.MacroRecord;
import aten.SNSettings.SettingsDialog;
import aten.component.PanelManager;
import aten.client.ErrorReporter;
import aten.client.PortMenu;
import aten.utils.ImageLoader;
import aten.utils.ImageButton;
import aten.utils.Data.ToolBarState;
import aten.core.AppSettings;
import aten.core.CCModeSettings;
import aten.core.ModeUpdater;

import com.jalvoro.javaclient.MacroManager;
import com.jalvoro.javaclient.ProductInfo;
import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Serves as its own listener for buttons, menu items and mouse events, and as the Runnable behind
 * hideThread, so fields such as opacity, snapState and message are touched both on the event
 * thread and on that delayed hide thread.
 */
public class OSDToolBar extends JPanel implements ActionListener, MouseListener,
	MouseMotionListener, Runnable {

  // maps each row of the full button table to its index in buttons[], or -1 if hidden
  public int[] visibleIndexOf;

  // maps each index in buttons[] back to its row in the full button table
  public int[] originalIndexOf;

  private JLabel hintLabel = null;

  /**
   * Pointer position inside the bar at mouse press; mouseDragged subtracts it so the bar keeps the
   * same grab point while moving.
   */
  private int dragOffsetX, dragOffsetY;

  private Font labelFont = new Font( "Default", Font.PLAIN, 15 );

  private FontMetrics labelMetrics = this.getFontMetrics( labelFont );

  private JPanel buttonPanel = null;

  private JPanel snapHighlight = null;

  private boolean highlightAdded = false;

  /**
   * 0 means free-floating, 1 means snapped to the top zone, 2 means snapped to the bottom zone;
   * updateSnapZones reads it to keep a snapped bar attached after the parent resizes.
   */
  private int snapState = 0;

  /**
   * Each row holds a label, a command, an icon name and, for two-state buttons, an alternate label
   * and alternate icon name. Icon names in columns 2 and 4 are replaced by loaded Image objects on
   * first use, and initButtons swaps the whole table for one that holds only the rows the mask
   * keeps, so after construction row numbers equal button indices.
   */
  private Object[][] buttonSpecs = {
				{ "Always on Top", "Dock", "tb_dock", "Auto Hide", "tb_undock" },
      {"Copy", "copy", "tb_copy"},
      {"Copy All", "copyAll", "tb_copyall"},
      {"Paste", "paste", "tb_paste"},
      {"Logging on/off", "log", "tb_log_on", "Logging  on/off", "tb_log_off"},
				{ "Data Import", "importData", "tb_data_import" },
				{ "Encode", "encode", "tb_encode" },
      { "Broadcast Off", "broadcast", "tb_broadcast_off" , "Broadcast On", "tb_broadcast_on" },
      {"Send Break Key", "sendBrk", "tb_break"}, 
				{ "Reset", "reset", "tb_reset" },
      { "Video Settings", "Settings", "tb_settings" }, 
				{ "Terminal Settings", "TSettings", "tb_terminal" },
      { "Video Auto-Sync", "AUTO_SYNC", "tb_autosync" }, 
				{ "Screen Mode", "scale", "tb_window"},
				{ "Snapshot", "Snapshot", "tb_snapshot" },
				{ "Message Board", "MessageCenter", "tb_msgboard"},
				{ "Ctrl+Alt+Del", "CADCmd", "tb_kb_cad" },
	  { "Set to Grayscale", "Gray", "tb_grayscale" },
				{ "Virtual Media", "VMEDIA", "tb_vm", "Virtual Media ", "tb_vm2" },
				{ "Zoom", "Zoom", "tb_zoom" },
      { "On-screen Keyboard", "SoftkeyCmd", "tb_softkey"},
      { "Mouse Pointer", "MSCursor", "tb_ms_cursor"},
				{ "Mouse Sync Mode", "AdjMouse", "tb_ms_adj0" },
				{ "Speaker", "SOUND", "tb_sound_mute", "Speaker ", "tb_sound_on" },
      { "Power", "ChgPwr", "power_on" },
      { "Port List", "ChgPrt", "porton" },
      { "Move to Previous Port", "prePort", "tb_bk_on" },
      { "Move to Next Port", "nextPort", "tb_fw_on" },
      {"Autoscan", "autoScan", "tb_scan_on", "Autoscan ", "tb_scan_on"}, 
				{ "Start Array Mode", "arrMode", "tb_tv_on" },
      { "Tile Client Windows", "rTV", "tb_rtv_on" },
				{ "Customize Control Panel", "Configuration", "tb_config" },
				{ "Exit", "Exit", "tb_exit" },
				{ "NumLock Off", "NumLock", "tb_led_num_off", "NumLock On", "tb_led_num_on" },
				{ "CapsLock Off", "CapsLock", "tb_led_cap_off", "CapsLock On", "tb_led_cap_on" },
				{ "ScrLock Off", "ScrLock", "tb_led_scrl_off", "ScrLock On", "tb_led_scrl_on" },
  };

  private boolean[] visibilityMaskDefault = {
      true, false, false, false, false, false, false, false, false, false, true, true, false, true,
      true, true, true, true, true, false, true, true, true, true, false, true, true, true, true, true, true,
      true, true, true, true, true, true, true };

  private boolean[] visibilityMaskB = {
      true, false, false, false, false, false, false, false, false, false, true, true, false, true,
      true, true, true, true, true, false, true, true, true, false, false, true, true, true, true, true, true,
      true, true, true, true, true, true, true };

  private boolean[] visibilityMaskC = {
      true, false, false, false, false, false, false, false, false, false, true, true, false, true,
      true, true, true, true, true, false, true, true, true, true, false, true, true, true, true, true, true,
      true, true, true, true, true, true, true };

  private boolean[] currentMask = {
      true, false, false, false, false, false, false, false, false, false, true, true, false, true,
      true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
      true, true, true, true, true, true };

  /**
   * Indexed by full-table row of buttonSpecs, one entry for each of its 36 rows; applyModeMask
   * installs this array as currentMask, and a false entry drops that row before buttons are
   * created.
   */
  private static final boolean[] fullFeatureMask = {
      true, true, true, true, true, true, true, true, true, true, false, true, false,
      true, false, true, false, false, false, false, false, false, false, false, false, true, true, true, true,
      true, true, true, true, true, true, true };

  private static final boolean[] reducedMaskA = {
      true, false, false, false, false, false, false, false, false, false, true, true,
      false, true, true, true, true, true, true, true, true, true, true, true, false, true, true, true, true,
      true, true, true, true, true, true, true, true, true };

  private static final boolean[] reducedMaskB = {
      true, false, false, false, false, false, false, false, false, false, false,
      false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
      true, true, false, false, false, false, false, true, true, true, true, true };

  private ActionListener actionListener = null;

  /**
   * Each option is a menu label and a command suffix; the option's position is the zoomIndex
   * carried in "zoom_<suffix>_<i>@<button>" commands.
   */
  private String[][] zoomOptions = { { "100%", "Zoom100" }, { "75%", "Zoom75" },
				{ "50%", "Zoom50" }, { "25%", "Zoom25" } };

  private int zoomIndex = 0;

  /**
   * Recomputed by layoutButtons from the number of enabled buttons; the snap zones, clamping and
   * the three panels all use it.
   */
  private int toolBarWidth = 100;

  /**
   * Fixed height of the bar: a 16-pixel button row plus the signal and status rows, each drawn in
   * panels placed by layoutButtons.
   */
  private int toolBarHeight = 56;

  private JPanel bottomPanel = null;

  private JPanel middlePanel = null;

  private OSDButton[] buttons = null;

  /**
   * Alpha from 0 to 1 used for every panel background and button; 0.5 is the faded state, 1.0 the
   * fully shown state.
   */
  private float opacity = 0.5f;

  private String statusText = "Offline.";

  private String signalText = "No Signal";

  /**
   * Row into AppState.channels used by setSignalStatus to decide whether to append the view-only
   * note; a negative value skips that check.
   */
  private int viewOnlyIndex = 0;

  private boolean disabled = false;

  /**
   * Text drawn in the middle row while showMessage is set; onStateChange and the toggle handlers
   * also store button labels here.
   */
  private String message = "";

  /**
   * Button indices in this group stay -1 until buildPopupMenu finds the matching command, so
   * setDisabled skips features the mask removed.
   */
  private int settingsIndex = -1;

  private int autoSyncIndex = -1;

  private int arrModeIndex = -1;

  private int grayIndex = -1;

  private int snapshotIndex = -1;

  private int softkeyIndex = -1;

  private int cadIndex = -1;

  private int macroIndex = -1;

  private JMenuItem settingsItem = null;

  private JMenuItem autoSyncItem = null;

  private JMenuItem arrModeItem = null;

  private JMenuItem grayItem = null;

  private JMenuItem snapshotItem = null;

  private JMenuItem softkeyItem = null;

  private JMenuItem cadItem = null;

  private JMenuItem macroItem = null;

  private JMenuItem broadcastItem = null;

  private boolean showMessage = false;

  private boolean mouseInside = false;

  /**
   * Delayed hide thread running run(); it is interrupted whenever the mouse re-enters or a message
   * is shown, which cancels the pending fade.
   */
  private Thread hideThread = null;

  private JPopupMenu popupMenu = null;

  private JMenu zoomMenu = null;

  private int zoomButtonIndex = 0;

  private JMenu cursorMenu = null;

  private int cursorButtonIndex = 0;

  /**
   * Each option is a label, a command suffix and an icon name; the icon entry is replaced by its
   * Image on first load.
   */
  private Object[][] cursorOptions = { { "Dual", "cursor1", "tb_ms_cursor1" },
				{ "Crosshairs", "cursor2", "tb_ms_cursor2" }, { "Single", "cursor3", "tb_ms_cursor" } };

  /**
   * Index into cursorOptions shared by every instance; mode 2 is "Single", which setVisible and
   * setCursorMode treat specially for some device types.
   */
  public static int cursorMode = 1;

  private JMenu mouseAdjMenu = null;

  private int mouseAdjIndex = -1;

  private boolean mouseAdjAllowed = false;

  /**
   * Same layout as cursorOptions; only option 1 gets its own button icon, every other selection
   * shows option 0's icon.
   */
  private Object[][] mouseAdjOptions = {
				{ "Automatic", "AutomaticMS", "tb_ms_adj1" },
				{ "Manual", "ManualMS", "tb_ms_adj2" },
      {"Automatic for Mac 2", "AutomaticMac2", "tb_ms_adj3"},
				{ "Redhat AS 3.0", "LinuxMS", "tb_ms_linux" } };

  private int mouseAdjSelected = 0;

  private JMenu portMenu = null;

  private int portButtonIndex = 0;

  /**
   * Items of the port submenu, cached so they can be moved between the context popup and the port
   * button's own popup.
   */
  private Component[] portMenuItems = null;

  /**
   * False while the port items sit in the port button's popup; mouseReleased moves them back
   * before showing the context menu.
   */
  private boolean portMenuInPopup = true;

  private JMenuItem macroMenuItem = null;

  private int macroButtonIndex = -1;

  private JMenuItem powerMenuItem = null;

  private int powerButtonIndex = -1;

  private JMenuItem virtualMediaItem = null;

  private int virtualMediaIndex = -1;

  private boolean virtualMediaAllowed = false;

  private boolean readOnly = false;

  private int exitIndex = 0;

  private boolean grayscaleOn = false;

  /**
   * Top-centre and bottom-centre areas of the parent, each the size of the bar; overlapping one on
   * release snaps the bar into it.
   */
  private Rectangle topSnapRect = null;

  private Rectangle bottomSnapRect = null;

  private Container parentContainer = null;

  private boolean draggable = true;

  /**
   * Must be set before the first instance is constructed; layoutButtons reads its enabled array
   * and run(), the Gray and scale commands read its flags.
   */
  public static CCModeSettings sharedSettings = null;

  public static ImageButton toolBarButton = null;

  /**
   * Created lazily by getInstance; main builds a separate instance directly.
   */
  private static OSDToolBar instance = null;

  private static OSDToolBar lastInstance = null;

  private boolean docked = false;

  private int dockIndex = 0;

  private boolean soundOn = false;

  private int soundIndex = 0;

  private int broadcastIndex = 0;

  private JMenuItem soundItem = null;

  private boolean autoScanOn = false;

  private int autoScanIndex = 0;

  private JMenuItem autoScanItem = null;

  /**
   * True while the bar is collapsed to toggleButton; setVisible and setButtonsVisible keep this
   * and toolBarShown from both being true.
   */
  private boolean buttonsShown = false;

  private boolean toolBarShown = false;

  /**
   * When true both the bar and toggleButton stay hidden regardless of later setVisible or
   * setButtonsVisible calls.
   */
  private boolean hiddenByUser = false;

  /**
   * Non-null only while the single-cursor hint is in the window title; setCursorMode sets and
   * clears it.
   */
  private String cursorHint = null;

  private String extraText = null;

  /**
   * Path of the temporary log file, created on the first "log" command and reused afterwards.
   */
  public static String logFilePath = null;

  /**
   * Icon shown in place of the collapsed bar; it carries index 1000, outside the range of
   * buttons[].
   */
  public static OSDButton toggleButton = null;

  /**
   * First character of the third device-info part, cached once by createPowerMenu and used to pick
   * the power menu entries.
   */
  public static String portTypeCode = null;

  /**
   * Window title saved before the cursor hint replaces it, so setCursorMode can restore it.
   */
  String savedTitle = null;

  /**
   * Synchronized so concurrent first callers cannot create two bars.
   */
  public static synchronized OSDToolBar getInstance() {
    if (instance == null) {
      instance = new OSDToolBar();
    }
    return instance;
  }

  /**
   * The order of calls matters: applyModeMask allocates visibleIndexOf and sets the mask that
   * initButtons reads, layoutButtons needs buttons[] and sharedSettings, and the readOnly step
   * needs broadcastItem from buildPopupMenu.
   */
  private OSDToolBar() {

    // hide by default
    setVisible(false);

    applyModeMask();

    this.setOpaque(false);

    setLayout(null);

    buttonPanel = new JPanel();
    buttonPanel.setLayout(null);
    // Below 0.7 the button row gets a bluish tint, otherwise white; with opacity 0.5 the alpha is
    // (int)(0.5*255) = 127.
    if (opacity < 0.7f) {
      buttonPanel.setBackground(new Color(200, 200, 255, (int) (opacity * 255)));
    }
    else {
      buttonPanel.setBackground(new Color(255, 255, 255, (int) (opacity * 255)));
    }

    bottomPanel = new JPanel();
    bottomPanel.setBackground(new Color(0, 0, 0, (int) (opacity * 255)));

    middlePanel = new JPanel();
    middlePanel.setBackground(new Color(0, 0, 0, (int) (opacity * 255)));

    snapHighlight = new JPanel();
    snapHighlight.setOpaque(false);
    snapHighlight.setBorder(BorderFactory.createLineBorder(Color.white));
    snapHighlight.setVisible(false);

    this.add(buttonPanel);
    this.add(bottomPanel);

    this.add(middlePanel);
    initButtons();
    layoutButtons();
    
    // Passing null is harmless because buildPopupMenu only reads the field toggleButton through
    // buttons[], not its parameter.
    buildPopupMenu(null);
    
    // applyModeMask sets readOnly true on every call, so this branch disables broadcasting on each
    // new bar.
    if (readOnly) {
      buttons[broadcastIndex].setButtonEnabled(false);
      broadcastItem.setEnabled(false);
    }
    
    addMouseMotionListener(this);
    addMouseListener(this);

    // Parent changes are delivered through this listener rather than by callers invoking
    // attachToParent directly.
    this.addHierarchyListener(new ToolBarHierarchyListener(this));
  }

  /**
   * Code 1001 switches the broadcast button: values 0 and 2 show its alternate icon, 1 its primary
   * icon, and only 2 leaves a message; code 1002 with value 1 stores the view-only message. Other
   * codes and values are ignored.
   */
  public void onStateChange(int stateCode, int stateValue) {
    switch (stateCode) {
      case 1001:
        switch (stateValue) {
          case 0:
						// The label returned by updateButtonState is stored first but then
						// replaced by an empty message.
						message = updateButtonState(broadcastIndex, true);
            message = "";
            break;
          case 1:
						message = updateButtonState(broadcastIndex, false);
            message = "";
            break;
          case 2:
						message = updateButtonState(broadcastIndex, true);
            message = "Other is broadcasting...";
            break;
        }
        break;
      case 1002:
        if (stateValue == 1) {
          message = "View Only";
        }
        break;
    }
  }

  /**
   * Runs its body only when the bar has a parent that differs from the one recorded, so each new
   * parent gets one resize listener and fresh snap zones.
   */
  void attachToParent(Container container) {
    if (this.getParent() == null) {
      return;
    }

    if (this.getParent() == parentContainer) {
      return;
    }

    Container c = this.getParent();

    // update parent reference
    parentContainer = c;

    updateSnapZones();

    // The resize listener keeps the snap zones and clamping in step with the parent's size.
    c.addComponentListener(new ToolBarResizeListener(this));

  }

  /**
   * Runs once; a second call returns at once because buttons[] already exists.
   */
  private void initButtons() {
  	if ( buttons != null )
	    return;

  	// The toggle icon is created before setButtonsVisible, which reads it, and starts hidden.
  	toggleButton = new OSDButton( 1000 );
    toggleButton.setItem( "icon", "icon cmd", ImageLoader.loadImage("logo.jpg") );
    toggleButton.setUserData( this );
    toggleButton.setButtonEnabled( true );
    toggleButton.setBounds( 30, 30, 32, 32 );

		setButtonsVisible( false );

    docked = false;

		// count the selected items in the table
    int i, nItems = 0;
    // Counting first gives the size of the compacted arrays; with a mask of {true,false,true}
    // nItems is 2.
    for ( i=0; i<currentMask.length; i++ ) {
      if ( currentMask[i] )
	      nItems++;
    }

    Object[][] newButtonSpecs = new Object[nItems][];
    boolean[] newMask = new boolean[nItems];
    int index = 0;
    originalIndexOf = new int[nItems];

		// now extract the active rows in the item tables
    for ( i=0; i<currentMask.length; i++ ) {
	    if ( currentMask[i] ) {
        // For the mask {true,false,true} this loop fills visibleIndexOf with {0,-1,1} and
        // originalIndexOf with {0,2}.
        visibleIndexOf[i] = index;
        originalIndexOf[index] = i;
		    newButtonSpecs[index] = buttonSpecs[i];
		    newMask[index] = currentMask[i];
		    index++;
	    }
	    else {
	      visibleIndexOf[i] = -1;
	    }
    }
    // From here on buttonSpecs, currentMask and buttons[] share one index space, and every entry
    // of the new mask is true.
    buttonSpecs = newButtonSpecs;
    currentMask = newMask;

    buttons = new OSDButton[buttonSpecs.length];

    for ( i=0; i<buttonSpecs.length; i++ ) {
      try {
      	buttons[i] = new OSDButton( i );
	      // The loaded Image replaces the name in the shared row, so loadImage later finds it
	      // already cached.
	      Image img = ImageLoader.loadImage(buttonSpecs[i][2] + ".gif");
				buttonSpecs[i][2] = img;
	   		buttons[i].setItem((String)(String) buttonSpecs[i][0], (String)(String)buttonSpecs[i][1], img);
	      buttons[i].addActionListener(this);
		    Object t = buttonSpecs[i][1];

		    // dockIndex keeps the default 0 if no row carries the "Dock" command.
		    if (t.equals( "Dock" )) {
		      dockIndex = i;
		    }
	      // disable these
	      if ( t.equals( "AdjMouse" ) || t.equals("VMEDIA")) {
		      // These two start disabled; setDisabled enables them only when virtualMediaAllowed
		      // or mouseAdjAllowed is true.
		      buttons[i].setButtonEnabled(false);
	      }
	      else {
		      buttons[i].setButtonEnabled(currentMask[i]);
	      }
      }
	   catch ( Exception ex ) {
		    DebugUtil.log("load img error:" + buttonSpecs[i][2] + ex.toString());
	    }
	  }
  }

  /**
   * Runs once; it walks buttons 1 through length-4, leaving out the first button and the last
   * three, and gives each command either a submenu or a plain item whose command is
   * "<command>@<index>".
   */
  private void buildPopupMenu(JMenuItem toggleButton) {
    if (popupMenu != null)
      return;
    popupMenu = new JPopupMenu();

    OSDButton button = null;
    JMenuItem menuItem = null;

    int len = buttons.length;
    // With 36 buttons end is 33, so indices 1 to 32 get menu entries.
    int end = buttons.length - 3;
    for (int i=1; i<end; i++) {
      button = buttons[i];
      String cmd = button.getCommand();

      if (cmd.equals("Zoom")) {
        zoomMenu = createZoomMenu(i, zoomIndex);
        popupMenu.add(zoomMenu);
        zoomButtonIndex = i;
      }
      else if (cmd.equals("MSCursor")) {
        cursorMenu = createCursorMenu(i, cursorMode);
        popupMenu.add(cursorMenu);
        cursorButtonIndex = i;
      }
      else if (cmd.equals("ChgPrt")) {
        // The port list is gathered from every binding of every device session before the shared
        // PortMenu builds the submenu.
        Vector devList = DeviceClientManager.getInstance().getDeviceList();
        Vector deviceList = new Vector();
        // collect the ports of all devices
        for (int r = 0; r < devList.size(); r++) {
          DeviceSession2 deviceSession = (DeviceSession2) devList.elementAt(r);
          for (int p = 0; p < deviceSession.getBindings().size(); p++) {
            deviceList.add(((aten.CC2000Agent.PortBinding) deviceSession.getBindings()
                .elementAt(p)).getPort());
          }
        }

        // An existing PortMenu instance is reused as is; deviceList is only used when none exists
        // yet.
        PortMenu portList = null;
        if (PortMenu.instance == null) {
          portList = new PortMenu(deviceList);
        }
        else {
          portList = PortMenu.instance;
        }

        JMenu menu = portList.buildMenu();
        if (menu != null) {
          portMenu = menu;
          portMenuItems = this.portMenu.getMenuComponents();
          portMenuInPopup = true;
          popupMenu.add(this.portMenu);
          portButtonIndex = i;
        }
      }
      else if (cmd.equals("PlayMacro")) {
        // The macro entry is rebuilt on each popup by mouseReleased, so it always reflects the
        // current macro list.
        macroMenuItem = createPlayMacroItem(i);
        popupMenu.add(macroMenuItem);
        macroButtonIndex = i;
        if (readOnly) {
          macroMenuItem.setEnabled(false);
        }
      }
      else if (cmd.equals("ChgPwr")) {
        // If building the power menu fails, no entry is added and powerButtonIndex stays -1.
        try {
          powerMenuItem = createPowerMenuItem(i);
          popupMenu.add(powerMenuItem);
          powerButtonIndex = i;
        }
        catch (Exception e) {
        }
      }
      else if (cmd.equals("AdjMouse")) {
	      mouseAdjMenu = createMouseAdjMenu( i, mouseAdjSelected );
	      popupMenu.add( mouseAdjMenu );
        mouseAdjIndex = i;
        // Mouse sync starts disabled here; setDisabled re-enables it only when mouseAdjAllowed is
        // set.
        mouseAdjMenu.setEnabled(false);
      }
	    else {
        // The '@' suffix tells actionPerformed which button the item stands for, so menu items and
        // buttons share one handler.
        menuItem = new JMenuItem(button.getLabel(), new ImageIcon(button.getImage()));
        menuItem.setActionCommand(button.getCommand() + "@" + button.getIndex());
        menuItem.addActionListener(this);
        popupMenu.add(menuItem);
		
		    if (cmd.equals("SOUND")) {
          soundIndex = i;
          soundItem = menuItem;
        }
		    else if (cmd.equals("autoScan")) {
          autoScanIndex = i;
          autoScanItem = menuItem;
        }
		    else if (cmd.equals("VMEDIA")) {
          virtualMediaItem = menuItem;
	        virtualMediaItem.setEnabled(false);
	        virtualMediaIndex = i;
        }
		    else if (cmd.equals("Exit")) {
          exitIndex = i;
        }
		    else if (cmd.equals("Settings")) {
		      settingsIndex = i;
		      settingsItem = menuItem;
        }
		    else if (cmd.equals("AUTO_SYNC")) {
		      autoSyncIndex = i;
		      autoSyncItem = menuItem;
        }
		    else if (cmd.equals("arrMode")) {
		      arrModeIndex = i;
		      arrModeItem = menuItem;
        }
		    else if (cmd.equals("Gray")) {
		      grayIndex = i;
		      grayItem = menuItem;
        }
		    else if (cmd.equals("Snapshot")) {
		      snapshotIndex = i;
		      snapshotItem = menuItem;
        }
		    else if (cmd.equals("SoftkeyCmd")) {
		      softkeyIndex = i;
		      softkeyItem = menuItem;
        }
		    else if (cmd.equals("CADCmd")) {
		      cadIndex = i;
		      cadItem = menuItem;
        }
		    else if (cmd.equals("Macro")) {
		      macroIndex = i;
		      macroItem = menuItem;
        }
		    else if (cmd.equals("broadcast")) {
		      broadcastIndex = i;
		      broadcastItem = menuItem;
		      // The broadcast item uses a fixed label because the button's own label flips between
		      // on and off.
		      broadcastItem.setText("Broadcast On/Off");
		    }
      }
    }    
  }

  /**
   * Falls back to a disabled plain item when there are no macros or the bar is disabled, so the
   * popup always has an entry in this slot.
   */
  private JMenuItem createPlayMacroItem(int i) {
      macroMenuItem = createMacroMenu(i);
      if (macroMenuItem == null) {
        macroMenuItem = new JMenuItem(buttons[i].getLabel(), 
                                    new ImageIcon(buttons[i].getImage()));
        macroMenuItem.setEnabled(false);
      }
      if (!currentMask[i]) {
        macroMenuItem.setEnabled(false);
      }
      if (readOnly) {
        macroMenuItem.setEnabled(false);
      }
      return macroMenuItem;
  }

  /**
   * Returns null when the bar is disabled or the user has no macros; each macro item's command is
   * "PlayMacroMenu_cmdI_<macro>@<button>", e.g. "PlayMacroMenu_cmdI_2@7" for the third macro.
   */
  private JMenu createMacroMenu(int num) {
    if (disabled) {
      return null;
    }
    
    JMenuItem item = null;
    JMenu menu = null;
    DeviceClientManager.getActiveClientIndex();
	  menu = new JMenu((String)(String)buttonSpecs[num][0]);
    menu.setIcon(new ImageIcon(buttons[num].getImage()));

    Vector macros = MacroManager.getInstance().getUserMacros();
    MacroRecord macro = null;
    int len = macros.size();
    for (int i=0; i<len; i++) {
      macro = (MacroRecord) macros.get(i);
      item = new JMenuItem(macro.getName());

			item.setActionCommand("PlayMacroMenu_cmdI_" + i + "@" + num);
      item.addActionListener(this);
      menu.add(item);
    }
    // An empty submenu is never returned; callers treat null as nothing to show.
    if (len>0) {
      return menu;
    }
    else {
      return null;
    }
  }

  /**
   * Also stores the menu in powerMenuItem, which mouseReleased relies on when swapping the entry.
   */
  private JMenuItem createPowerMenuItem(int buttonIndex) {
    powerMenuItem = createPowerMenu(buttonIndex);
    return powerMenuItem;
  }

  /**
   * Returns null when no port type code can be found; otherwise code "0" offers On, "1" Off, "2"
   * both, "3" a disabled "Pending" entry and any other value a disabled "..." entry.
   */
  private JMenu createPowerMenu(int num) {
    // The code is read once from deviceInfo and cached in the static field, so later device
    // changes do not alter it.
    if (portTypeCode==null) {
      if (AppState.deviceInfo.parts.length >= 3) {
        portTypeCode = AppState.deviceInfo.parts[2];
        portTypeCode = portTypeCode.substring(0,1);
        DebugUtil.log("" + portTypeCode);
      }
    }
    DebugUtil.log("" + portTypeCode);

    String code = portTypeCode;

    // A missing or empty code yields no menu, which leaves the popup without a power entry.
    if (code==null || code.length()<1) {
      return null;
    }
    
	  JMenu menu = new JMenu((String)(String)buttonSpecs[num][0]);
    menu.setIcon(new ImageIcon(buttons[num].getImage()));
    JMenuItem item;

    code.substring(0,1);
    if (code.equals("0")) {
      item = new JMenuItem("On");
      item.setActionCommand("PowerOn@" + num);
      item.addActionListener(this);
      menu.add(item);
    }
    else if (code.equals("1")) {
      item = new JMenuItem("Off");
      item.setActionCommand("PowerOff@" + num);
      item.addActionListener(this);
      menu.add(item);
    }
    else if (code.equals("2")) {
      item = null;
      item = new JMenuItem("On");
      item.setActionCommand("PowerOn@" + num);
      item.addActionListener(this);
      menu.add(item);

      item = new JMenuItem("Off");
      item.setActionCommand("PowerOff@" + num);
      item.addActionListener(this);
      menu.add(item);
    }
    else if (code.equals("3")) {
      // The pending state gives no action, only a disabled status line.
      item = new JMenuItem("Pending");
      menu.add(item);
      item.setEnabled(false);
    }
    else {
      item = new JMenuItem("...");
      menu.add(item);
      item.setEnabled(false);
    }

    return menu;
  }

  /**
   * Builds a fresh radio group each call; item commands look like "zoom_Zoom50_2@<button>", and
   * the item at selectedIndex starts selected.
   */
  private JMenu createZoomMenu(int buttonIndex, int selectedIndex) {
    ButtonGroup group = new ButtonGroup();
    JRadioButtonMenuItem buttonItem = null;
    JMenu submenu = null;
    submenu = new JMenu((String)(String)buttonSpecs[buttonIndex][0]);
    submenu.setIcon(new ImageIcon(buttons[buttonIndex].getImage()));

    for (int i = 0; i < zoomOptions.length; i++) {
      buttonItem = new JRadioButtonMenuItem(zoomOptions[i][0]);
      // The '_'-separated suffix carries the option index that actionPerformed passes to
      // setZoomIndex.
      buttonItem
          .setActionCommand("zoom_" + zoomOptions[i][1] + "_" + i + "@" + buttonIndex);
      buttonItem.addActionListener(this);
      if (i == selectedIndex) {
        buttonItem.setSelected(true);
      }
      submenu.add(buttonItem);
      group.add(buttonItem);
    }
    
    return submenu;    
  }
  
  /**
   * Same structure as the zoom menu, with an icon per option and commands of the form
   * "mouse_<suffix>_<i>@<button>".
   */
  private JMenu createMouseAdjMenu(int buttonIndex, int mouseSel) {
    ButtonGroup group = new ButtonGroup();
    JRadioButtonMenuItem buttonItem = null;
    JMenu submenu = null;
	  submenu = new JMenu((String)(String)buttonSpecs[buttonIndex][0]);
    submenu.setIcon(new ImageIcon(buttons[buttonIndex].getImage()));

    for (int i = 0; i < mouseAdjOptions.length; i++) {
      buttonItem = new JRadioButtonMenuItem((String)(String)mouseAdjOptions[i][0], 
					new ImageIcon(loadImage(
						mouseAdjOptions[i], 2)));
      buttonItem.setActionCommand("mouse_" + mouseAdjOptions[i][1] + "_" + i + "@" + buttonIndex);
      buttonItem.addActionListener(this);
      if (i == mouseSel) {
        buttonItem.setSelected(true);
      }
      submenu.add(buttonItem);
      group.add(buttonItem);
    }
    // Returned disabled; setDisabled turns it on only when mouseAdjAllowed is set.
    submenu.setEnabled(false);
    return submenu;
  }
  
  /**
   * Commands have the form "cursor_<suffix>_<i>@<button>", and i becomes the new cursorMode in
   * setCursorMode.
   */
  private JMenu createCursorMenu(int buttonIndex, int selectedIndex) {
    ButtonGroup group = new ButtonGroup();
    JRadioButtonMenuItem buttonItem = null;
    JMenu submenu = null;
	  submenu = new JMenu((String)(String)buttonSpecs[buttonIndex][0]);
    submenu.setIcon(new ImageIcon(buttons[buttonIndex].getImage()));

    for (int i = 0; i < cursorOptions.length; i++) {
      buttonItem = new JRadioButtonMenuItem((String)(String)cursorOptions[i][0], 
					new ImageIcon(loadImage(
						cursorOptions[i], 2)));
      buttonItem.setActionCommand("cursor_" + cursorOptions[i][1] + "_" + i + "@" + buttonIndex);
      buttonItem.addActionListener(this);
      if (i == selectedIndex) {
        buttonItem.setSelected(true);
      }
      submenu.add(buttonItem);
      group.add(buttonItem);
    }
    
    return submenu;
  }
  
  /**
   * Places each enabled button 16 pixels wide with a 1-pixel gap, starting at x = 1, then sizes
   * the bar to fit with a minimum width of 102.
   */
  private void layoutButtons() {
    buttonPanel.removeAll();

    OSDButton button = null;
    // x ends at 1 + 17·n; 5 buttons give 86, raised to 102, and 10 buttons give 171.
    int x = 1;
    int count = 0;
    for (int fi=0; fi<visibleIndexOf.length; fi++) {
      // Requires sharedSettings to be set before the first call, including the one from the
      // constructor. enabled is indexed by full-table row and needs at least as many entries
      // as visibleIndexOf.
      if (sharedSettings.enabled[fi]==true) {
        int i = visibleIndexOf[fi];
        if (i >= 0) {
          // we set the layout for buttons according to global sharedSettings.enabled
          count++;
          button = buttons[i];
          buttonPanel.add(button);
          // All buttons sit on one row at y = 1 inside buttonPanel.
          button.setBounds(x, 1, 16, 16);
          x += 17; // 16 + 1
        }
      }
    }

    toolBarWidth = x;
    if (toolBarWidth < 102) {
      toolBarWidth = 102;
    }

    // The three bands stack as y 1–17 for buttons, 17–36 for the signal text and 37–55 for the
    // status text, inside the 56-pixel height.
    buttonPanel.setBounds(0, 1, toolBarWidth, 16);
    middlePanel.setBounds(0, 17, toolBarWidth, 19);
    bottomPanel.setBounds(0, 37, toolBarWidth, 18);
    snapHighlight.setSize(toolBarWidth, toolBarHeight);
    this.setSize(toolBarWidth, toolBarHeight);
    this.validate();
    // Without a parent there is nothing to clamp or snap against; the constructor's call takes
    // this path.
    if (this.getParent() != null) {
      clampCurrentLocation();
      updateSnapZones();
      updateHotspot(getBounds());
    }
    repaint();
  }

  public void setActionListener(ActionListener al) {
    actionListener = al;
  }

  /**
   * Turns off mask rows that cannot work for the current device, such as port stepping with a
   * single port; it reads full-table rows, so it must run before initButtons compacts the table.
   */
  private void applyPortRestrictions() {
    if ( AppState.deviceInfo == null
        || AppState.deviceInfo.parts == null ) {
      return;
    }
    
    // Power control is hidden when device info has no third part or that part is null.
    boolean hidePower = ( AppState.deviceInfo.parts.length >= 3 && AppState.deviceInfo.parts[2] != null ) ? false : true;
		// Sound is hidden for device types 8 and 9 unless the model name is one of the two listed
		// exceptions.
		boolean hideSound = ( AppState.deviceType == 8 || 
				AppState.deviceType == 9 ) ? true : false;
    if ( AppState.deviceInfo.modelName.equals( "KN1116v") || AppState.deviceInfo.modelName.equals( "KN1108v") ) {
			hideSound = false;
		}
		
    // port navigation needs more than one port
    int len = buttonSpecs.length;
    // Stepping, autoscan and array mode all need at least two ports, so with zero or one port
    // those rows are masked off.
    for (int i=0; i<len; i++) {
      if (AppState.ports.size()<=1 &&
			  (buttonSpecs[i][1].equals("prePort") || 
				 buttonSpecs[i][1].equals("nextPort") ||
			  	buttonSpecs[i][1].equals("autoScan") ||
				 buttonSpecs[i][1].equals("arrMode"))) {
        currentMask[i] = false;
      }
      if (hideSound && buttonSpecs[i][1].equals("SOUND")) {
        currentMask[i] = false;
      }
      if (hidePower && buttonSpecs[i][1].equals("ChgPwr")) {
        currentMask[i] = false;
      }
    }
  }

  /**
   * Allocates visibleIndexOf to match the installed mask and then applies port restrictions; it
   * must run before initButtons, which fills visibleIndexOf.
   */
  public void applyModeMask() {
    boolean[] mask = currentMask;

    // readOnly is set true on every call, which later disables broadcast and macro controls.
    readOnly = true;

    if ( AppState.deviceType == 100 ||
				 AppState.deviceType == 101 ) {
			mask = fullFeatureMask;
      readOnly = true;
    }
    else if ( AppState.deviceType == 2 ||
				 AppState.deviceType == 4 ) {
      mask = reducedMaskA;
    }
		else if ( AppState.deviceType == Integer.MAX_VALUE ) {
			mask = reducedMaskB;
		}
    else if ( AppState.deviceType == 6 ) {
			mask = visibilityMaskB;
		}
    else if ( AppState.deviceType == 7 ) {
			mask = visibilityMaskC;
		}
		else if ( AppState.deviceType == 3 ) {
			mask = visibilityMaskDefault;
		}

    // the full feature mask is always applied
    currentMask = fullFeatureMask;

	  // One slot per full-table row, filled by initButtons.
	  visibleIndexOf = new int[currentMask.length];

		applyPortRestrictions();
  }

  /**
   * Safe to call before construction finishes only because it checks buttonPanel first.
   */
  public void refreshLayout() {
    if (buttonPanel != null) {
      layoutButtons();
    }
  }

  /**
   * Showing a message brings the bar to full opacity at once; calling with show false starts a new
   * one-second hide countdown.
   */
  public void showMessage(boolean show, String msg) {
    showMessage = show;
    message = msg;

    // Interrupting cancels the previous countdown, since run() exits quietly on
    // InterruptedException.
    if (hideThread != null && hideThread.isAlive())
      hideThread.interrupt();

    setOpacity(1.0f);
    if (!show) {
      hideThread = new Thread(this);
      hideThread.start();
    }

  }

  /**
   * Records the requested state in toolBarShown even when the bar is forced hidden, so
   * setCursorMode can reapply it later.
   */
  @Override
  public void setVisible(boolean visible) {
    // Showing the bar clears buttonsShown, keeping the bar and the collapsed icon from both
    // counting as shown.
    toolBarShown = visible;
    if (visible) {
      buttonsShown = false;
    }
    boolean shown = visible;

    // in single cursor mode on these device types the toolbar stays hidden
    if ((AppState.deviceType == 1 
				|| AppState.deviceType == 9
				|| AppState.deviceType == 8600) 
			  && cursorMode == 2) {
      shown = false;
    }
    // hiddenByUser takes priority over both the request and the cursor-mode rule.
    if (hiddenByUser)
      super.setVisible( false );
    else
      super.setVisible(shown);
  }

  /**
   * Controls the collapsed icon rather than the bar; showing the icon clears toolBarShown.
   */
  private void setButtonsVisible(boolean b) {
    buttonsShown = b;
    if (b) {
      toolBarShown = false;
    }

    if (hiddenByUser) {
      toggleButton.setVisible(false);
    }
    else {
      toggleButton.setVisible(b);
    }
  }

  private boolean areButtonsShown() {
    return buttonsShown;
  }

  /**
   * Only stores the flag; it takes effect on the next setVisible or setButtonsVisible call.
   */
  private void setHiddenByUser( boolean enabled ) {
    hiddenByUser = enabled;
  }
  
  /**
   * Captures position, visibility, toggle states and snap state; the flags field packs the icon
   * state in bit value 1 and the user-hidden state in bit value 2, so both set gives 3.
   */
  public ToolBarState saveState() {
    ToolBarState state = new ToolBarState();
    state.x = getX();
    state.y = getY();
    state.visible = toolBarShown;
    state.docked = docked;
    state.zoomIndex = zoomIndex;
    state.soundOn = soundOn;
    state.autoScanOn = autoScanOn;
    state.snapState = snapState;
    // Starting from 0 makes the later clear operations no-ops; only the set operations change
    // flags.
    state.flags = 0;

    // bit 1: toggle button shown
    if (areButtonsShown()) {
      state.flags |= 1;
    }
    else {
      state.flags &= ~1;
    }

    // bit 2: hidden by user
    if (hiddenByUser) {
      state.flags |= 2;
    }
    else {
      state.flags &= ~2;
    }

    return state;
  }

  /**
   * Applies the user-hidden flag first so the setVisible and setButtonsVisible calls below already
   * honour it, then restores position, toggles and snap state.
   */
  public void restoreState(ToolBarState state) {
    if (state == null)
      return;

    // Flag value 2 is the user-hidden bit written by saveState.
    setHiddenByUser((state.flags & 2)!=0);

    // Both positions are clamped because the saved spot may lie outside a smaller parent.
    setLocation(clampToParent(state.x, state.y));
    
    // in case toolbar button currently visible, move it
    toggleButton.setLocation(clampToParent(state.x, state.y));

    setVisible(state.visible);
    setButtonsVisible((state.flags & 1)!=0);
    docked = state.docked;
    updateButtonState(dockIndex, docked);
    zoomIndex = state.zoomIndex;
    // apply zoom will also set zoom menu item
    selectZoom(zoomIndex);

    // soundOn is set to the opposite of the saved value and the item is clicked so the normal
    // toggle runs and the command is dispatched; saved true becomes false, the primary label
    // shows, and the click flips it back to true.
    if (soundItem != null) {
      // restore sound index
      soundOn = !state.soundOn;
      updateButtonState(soundIndex, soundOn);
      // act as if clicked so command is executed
      soundItem.doClick();
    }
    else {
      soundOn = state.soundOn;
    }

    // Autoscan only restores its button image and menu text here; no command is sent.
    autoScanOn = state.autoScanOn;
    // set autoscanitem to be same as button
    if (autoScanItem != null) {
      updateButtonState(autoScanIndex, autoScanOn);
      autoScanItem.setIcon(new ImageIcon(buttons[autoScanIndex].getImage()));
      autoScanItem.setText(buttons[autoScanIndex].getLabel());
    }

    // Restoring snapState before updateSnapZones makes a saved top or bottom snap reattach to the
    // current zone.
    snapState = state.snapState;
    updateSnapZones();
    updateHotspot(getBounds());
    repaint();
    if (toggleButton.getParent() != null) 
    toggleButton.getParent().repaint();
    
  }

  /**
   * Reports the rectangle only while both the bar and the collapsed icon are hidden.
   */
  void updateHotspot(Rectangle r) {
    if (!isVisible()
			&& (toggleButton==null || !toggleButton.isVisible())) {
      ErrorReporter.getInstance().notifyOsdRect(r);
    }
  }

  /**
   * Shows the bar only when setMouse is true and the collapsed icon is not showing.
   */
  public void showIfHidden(boolean setMouse) {
    if (setMouse && !toggleButton.isVisible()) {
      setVisible(true);
    }
  }

  public void moveTo(Point loc) {
    setPosition( loc.x, loc.y );
  }

  /**
   * A programmatic move clears any snap, then re-snaps if the new position overlaps a zone.
   */
  public void setPosition( int x, int y ) {
    setLocation( clampToParent( x, y) );
    snapState = 0;
    updateSnapZones();
  }
  
  /**
   * Centres using toolBarWidth, so it should run after layoutButtons has sized the bar.
   */
  public void centerHorizontally() {
    setLocation(clampToParent((getParent().getWidth() - toolBarWidth) / 2, 0));
  }

  /**
   * Clamps right and bottom first and left and top last, so a parent narrower than the bar leaves
   * x at 0: width 80 with a 102-wide bar gives -22, then 0.
   */
  final Point clampToParent(int x, int y) {
    int right = getParent().getWidth();
    int bottom = getParent().getHeight();

    // Keeps the whole bar inside the parent whenever the parent is large enough to hold it.
    if (x + toolBarWidth > right) {
      x = right - toolBarWidth;
    }
    if (y + toolBarHeight > bottom) {
      y = bottom - toolBarHeight;
    }
    if (x < 0) {
      x = 0;
    }
    if (y < 0) {
      y = 0;
    }
    return new Point(x, y);
  }

  final void clampCurrentLocation() {
    setLocation(clampToParent(getX(), getY()));
  }

  /**
   * Recomputes both zones from the parent's current size and then snaps or reattaches: in an 800
   * by 600 parent with a 102 by 56 bar the zones start at (349, 0) and (349, 544).
   */
  final void updateSnapZones() {
    // Integer division may leave the zone one pixel left of true centre for odd differences.
    int zx = (getParent().getWidth() - toolBarWidth) / 2, zy = getParent().getHeight()
				- toolBarHeight;
    topSnapRect = new Rectangle(zx, 0, toolBarWidth, toolBarHeight);
    bottomSnapRect = new Rectangle(zx, zy, toolBarWidth, toolBarHeight);
    // A free bar snaps only if it overlaps a zone, checking top before bottom; a snapped bar is
    // moved to its zone's new corner.
    if (snapState == 0) {
      if (getBounds().intersects(topSnapRect)) {
        setLocation(zx, 0);
        snapState = 1;
      }
      else if (getBounds().intersects(bottomSnapRect)) {
        setLocation(zx, zy);
        snapState = 2;
      }
    }
    else if (snapState == 1) {
      setLocation(topSnapRect.getLocation());
    }
    else if (snapState == 2) {
      setLocation(bottomSnapRect.getLocation());
    }
  }

  /**
   * Returns true when the zoom button is masked off or grayscale is on; the Zoom command and the
   * popup treat true as the case that blocks zooming.
   */
  private boolean isZoomAllowed() {
    if (!currentMask[zoomButtonIndex]) { return true; }
    return grayscaleOn;
  }

  /**
   * Only a real change of state updates the zoom button, which is disabled while grayscale is on.
   */
  public void setGrayscaleOn(boolean on) {
    if (on != grayscaleOn) {
      if (on &&
					(AppState.deviceType == 1 ||
					 AppState.deviceType == 9 ||
					 AppState.deviceType == 8600) &&
					(cursorMode == 2 && cursorHint != null) ) {
      }
      grayscaleOn = on;
      // The zoom button exists at zoomButtonIndex only when its mask entry is true, hence the
      // guard.
      if ( currentMask[zoomButtonIndex] )
        buttons[zoomButtonIndex].setButtonEnabled( !grayscaleOn );
    }
  }

  @Override
  public void mouseMoved(MouseEvent e) {
  }

  /**
   * Moves the bar under the pointer and shows the white outline over whichever zone it overlaps,
   * top first; the actual snap happens on release.
   */
  @Override
  public void mouseDragged(MouseEvent e) {
    if (!draggable) {
      return;
    }

    // Adding the source's position turns the event's local coordinates into parent coordinates;
    // with the press at local (10, 5) and the bar at (200, 100), dragging to local (30, 5) moves
    // the bar to (220, 100).
    int x = ((Component) e.getSource()).getX();
    int y = ((Component) e.getSource()).getY();
    setLocation(clampToParent(e.getX() - dragOffsetX + x, e.getY() - dragOffsetY + y));

    Point snap = null;
    if (getBounds().intersects(topSnapRect)) {
      snap = topSnapRect.getLocation();
    }
    else if (getBounds().intersects(bottomSnapRect)) {
      snap = bottomSnapRect.getLocation();
    }
    if (snap != null) {
      // The outline is added to the parent on the first drag only and then reused, using the
      // constraint the layered pane reads as a layer.
      if (!highlightAdded) {
        highlightAdded = true;
        getParent().add(snapHighlight, JLayeredPane.MODAL_LAYER);
      }
      snapHighlight.setLocation(snap);
      snapHighlight.setVisible(true);
    }
    else {
      snapHighlight.setVisible(false);
    }

  }

  @Override
  public void mouseClicked(MouseEvent e) {
  }

  /**
   * Recomputes the zones here because the parent may have resized since they were last built.
   */
  @Override
  public void mousePressed(MouseEvent e) {
    dragOffsetX = e.getX();
    dragOffsetY = e.getY();

    int zx = (getParent().getWidth() - toolBarWidth) / 2;
    int zy = getParent().getHeight() - toolBarHeight;
    topSnapRect = new Rectangle(zx, 0, toolBarWidth, toolBarHeight);
    bottomSnapRect = new Rectangle(zx, zy, toolBarWidth, toolBarHeight);

    // Only the primary button drags; other buttons leave draggable false so release skips snapping
    // and only opens the popup.
    draggable = (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK;

    if (draggable)
      setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
  }

  /**
   * Ends a drag by clearing snapState and letting updateSnapZones snap into an overlapped zone,
   * then handles the popup trigger.
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    snapHighlight.setVisible(false);
    if (draggable) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      // Clearing snapState first lets a bar dragged away from a zone become free instead of
      // jumping back.
      snapState = 0;
      updateSnapZones();
    }

    // On platforms where the popup trigger fires on press rather than release, this branch does
    // not run.
    if (e.isPopupTrigger()) {
      // The port button's popup took ownership of these items; adding them back to portMenu moves
      // them into the context menu again.
      if (!portMenuInPopup) {
        for (int i = 0; i < portMenuItems.length; i++) {
          portMenu.add(portMenuItems[i]);
        }
        portMenuInPopup = true;
      }
      // Macro and power entries are rebuilt each time; index - 1 matches their slot because the
      // build loop started at button 1.
      if (macroMenuItem != null) {
        popupMenu.remove(macroMenuItem);
        createPlayMacroItem(macroButtonIndex);
        popupMenu.insert(macroMenuItem, macroButtonIndex - 1);
      }

      if (powerMenuItem != null) {
        popupMenu.remove(powerMenuItem);
        createPowerMenuItem(powerButtonIndex);
        popupMenu.insert(powerMenuItem, powerButtonIndex - 1);
      }

      // The zoom submenu is disabled whenever isZoomAllowed returns true.
      if ( zoomMenu != null ) {
        zoomMenu.setEnabled( !isZoomAllowed() );
      }

      popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  /**
   * Entering cancels a pending hide and brings the bar to full opacity.
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    mouseInside = true;
    if (hideThread != null && hideThread.isAlive())
      hideThread.interrupt();
    setOpacity(1.0f);
  }

  @Override
  public void mouseExited(MouseEvent e) {
    mouseInside = false;
    if (hideThread != null && hideThread.isAlive())
      hideThread.interrupt();
    // Each exit starts a fresh one-second countdown; re-entering before it ends interrupts it.
    hideThread = new Thread(this);
    hideThread.start();
  }

  /**
   * Ignores calls with an unchanged value; otherwise updates every button and panel alpha and
   * repaints.
   */
  public void setOpacity(float opacity) {
    if (this.opacity == opacity)
      return;

    this.opacity = opacity;

    for (int i = 0; i < buttons.length; i++) {
      buttons[i].setAlpha(opacity);
    }
    // Same tint rule as the constructor: bluish below 0.7, white from 0.7 up.
    if (opacity < 0.7f) {
      buttonPanel.setBackground(new Color(200, 200, 255, (int) (opacity * 255)));
    }
    else {
      buttonPanel.setBackground(new Color(255, 255, 255, (int) (opacity * 255)));
    }

    bottomPanel.setBackground(new Color(0, 0, 0, (int) (opacity * 255)));
    middlePanel.setBackground(new Color(0, 0, 0, (int) (opacity * 255)));
    repaint();
  }

	/**
	 * Hides every visible dialog owned by viewer 0's top frame whose title is "Video Settings",
	 * matched case-insensitively.
	 */
	private void closeVideoSettingsDialogs() {
		Window [] w = ErrorReporter.getInstance().getViewer( 0 ).getTopFrame().getOwnedWindows();

		for( int i=0; i<w.length; i++ )  {
			// The instanceof check comes first so getTitle is only called on dialogs.
			if( w[i] instanceof Dialog
					&& ((Dialog) w[i]).getTitle().equalsIgnoreCase( "Video Settings" ) && w[i].isVisible() ) {
				w[i].setVisible( false );
			}
		}
	}
	
  /**
   * Enables or disables each optional feature in both its button and menu item, skipping those
   * whose index is still -1, and closes related windows when disabling.
   */
  public synchronized void setDisabled(boolean disabled) {
	  int cid = DeviceClientManager.getActiveClientIndex();
	  this.disabled = disabled;
	  boolean enabled = !disabled;

	  // Publishes the enabled state globally before the per-feature updates.
	  AppSettings.enabled = enabled;

	  if ( settingsIndex >= 0 ) {
      settingsItem.setEnabled( enabled );
      buttons[ settingsIndex ].setButtonEnabled( enabled );
			// Open video settings dialogs would keep working while disabled, so they are hidden.
			if( this.disabled )
    		closeVideoSettingsDialogs();
    }

    if (autoSyncIndex>=0) {
      autoSyncItem.setEnabled(enabled);
      buttons[autoSyncIndex].setButtonEnabled(enabled);
	    // A sync lock keeps auto-sync off even when the bar is enabled.
	    if ( AppState.deviceInfo.syncLocked ) {
			  autoSyncItem.setEnabled( false );
			  buttons[autoSyncIndex].setButtonEnabled( false );
      }
    }

		// Array mode is forced off for models whose name contains the checked string, independent
		// of the enabled flag.
		if ( arrModeIndex >= 0 && AppState.deviceInfo.modelName != null && AppState.deviceInfo.modelName.indexOf( "SN0148" ) >= 0 ) {
			arrModeItem.setEnabled( false );
			buttons[arrModeIndex].setButtonEnabled(false);
		}
		
    if (grayIndex>=0) {
	    grayItem.setEnabled(enabled);
	    buttons[grayIndex].setButtonEnabled(enabled);
    }

    if (snapshotIndex >= 0) {
      snapshotItem.setEnabled(enabled);
      buttons[snapshotIndex].setButtonEnabled(enabled);
    }

    if (softkeyIndex >= 0) {
      softkeyItem.setEnabled(enabled);
      buttons[softkeyIndex].setButtonEnabled(enabled);
      // When disabling, an open on-screen keyboard for the active client is hidden.
      if (this.disabled && OnScreenKeyboard.getInstance(cid).isDialogVisible()) {
        OnScreenKeyboard.getInstance(cid).setDialogVisible(false);
      }
    }
    
    if (soundItem != null) {
      soundItem.setEnabled(enabled);
      buttons[soundIndex].setButtonEnabled(enabled);
    }
    
    if (cadIndex >= 0) {
      cadItem.setEnabled(enabled);
      buttons[cadIndex].setButtonEnabled(enabled);
    }

    // Virtual media and mouse sync can only be enabled when their allowed flag is also set;
    // disabling always turns them off.
    if (virtualMediaIndex >= 0) {
      boolean value = enabled;
      if (enabled &&
          !virtualMediaAllowed) {
        value = false;
      }
      virtualMediaItem.setEnabled(value);
      buttons[virtualMediaIndex].setButtonEnabled(value);
    }

	  // Same rule for mouse sync, which applies to the submenu as a whole.
	  if ( mouseAdjIndex >= 0 ) {
			boolean value = enabled;
      if ( enabled && !mouseAdjAllowed ) {
        value = false;
			}
      mouseAdjMenu.setEnabled( value );
      buttons[mouseAdjIndex].setButtonEnabled( value );
	  }

    if (macroIndex >= 0) {
      macroItem.setEnabled(enabled);
      buttons[macroIndex].setButtonEnabled(enabled);
      if (this.disabled && MacroModFrame.getInstance(cid).isVisible()) {
        MacroModFrame.getInstance(cid).setVisible(false);
      }
    }

    if (macroButtonIndex >= 0) {
      macroMenuItem.setEnabled(enabled);
      buttons[macroButtonIndex].setButtonEnabled(enabled);
    }
    
    // Read-only mode overrides the enable above and keeps both macro controls off.
    if (readOnly && macroIndex>=0) {
      macroItem.setEnabled(false);
      buttons[macroIndex].setButtonEnabled(false);
      macroMenuItem.setEnabled(false);
      buttons[macroButtonIndex].setButtonEnabled(false);
    }
  }

  /**
   * Takes effect on the next setSignalStatus call.
   */
  public void setViewOnlyIndex(int index) {
    viewOnlyIndex = index;
  }

  /**
   * Appends "(View Only)" when bit 0 of the open port's entry in the port table is clear. Any lookup error falls back
   * to the plain signal text.
   */
  public void setSignalStatus(String sig, String res) {
    signalText = sig;
    // A negative index skips the view-only lookup.
    if (viewOnlyIndex >= 0) {
      try {
        if ((AppState.channels[viewOnlyIndex][1][0] & 1) == 0) {
          signalText += " (View Only)";
        }
      }
      catch (Exception x) {
        signalText = sig;
        x.printStackTrace();
      }
    }
    // The resolution text is appended after eight spaces, e.g. "Signal        1024x768".
    if (res != null) {
	    signalText += "        " + res;
    }
  }

  /**
   * A null status falls back to the application default; the bandwidth text is drawn after it by
   * paint.
   */
  public void setStatusText(String status, String bandwidth) {
    if (status == null) {
      this.statusText = AppState.defaultStatus;
    }
    else {
      this.statusText = status;
    }
    extraText = bandwidth;
  }

  /**
   * Draws after the children so the border, divider and text sit over the translucent panels.
   */
  @Override
  public void paint(Graphics g) {
    super.paint(g);

    ((Graphics2D) g).setFont(labelFont);
    ((Graphics2D) g).setColor(new Color(255, 255, 255, 255));
    // The white border and the line at y = 36 separate the signal row from the status row.
    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    g.drawLine(0, 36, getWidth() - 1, 36);

    ((Graphics2D) g).setColor(new Color(255, 255, 0, (int) (opacity * 255)));
    
    // Status and bandwidth share the bottom row, separated by eight spaces, at baseline 52.
    String allText = statusText;
    if (extraText!=null) {
	    allText += "        " + extraText;
    }
    ((Graphics2D) g).drawString(allText, 1, 52);

    // The middle row shows the message first, then "No Signal" while disabled, else the signal
    // text.
    if (showMessage) {
      ( ( Graphics2D ) g ).drawString( message, 1, 32 );
    }
    else if (disabled) {
      ((Graphics2D) g).drawString("No Signal", 1, 32);
    }
    else {
      ((Graphics2D) g).drawString(signalText, 1, 32);
    }

  }

  /**
   * Shows a button's alternate label and icon when state is true and its primary ones otherwise,
   * then returns the label now shown; the true case reads columns 3 and 4, which only five-entry
   * rows have.
   */
  private synchronized String updateButtonState(int buttonIndex, boolean state) {
    // An index past the end returns the current message unchanged instead of touching a button.
    if (buttonIndex >= buttons.length)
      return message;

    OSDButton button = buttons[buttonIndex];
    if (button == null)
      return message;

    // The icon is fetched through loadImage, which caches the Image back into the row.
    if (state) {
			button.setImage( (String) (String) buttonSpecs[buttonIndex][3],
				loadImage( buttonSpecs[buttonIndex], 4 ) );
    }
    else {
			button.setImage( (String) (String) buttonSpecs[buttonIndex][0], 
				loadImage( buttonSpecs[buttonIndex], 2 ) );
    }
    // Repaints the parent too, since the bar is translucent and overlaps it.
    if (this.getParent() != null) {
      this.getParent().repaint();
    }

    return button.getLabel();
  }

  /**
   * Sets the broadcast button's image, its enabled state and the menu item's enabled state from
   * one flag.
   */
  public void setBroadcasting( boolean enabled ) {
    updateButtonState(broadcastIndex, enabled);
    buttons[broadcastIndex].setButtonEnabled(enabled);

    broadcastItem.setEnabled(enabled);
  }

  /**
   * Updates the last three entries of buttons[] from the three flags in order, and keeps the label
   * of the last one as the message.
   */
  public void updateStates( boolean dock, boolean autoSync, boolean lgOn ) {
    updateButtonState( buttons.length - 3, dock );
    updateButtonState( buttons.length - 2, autoSync );
    message = updateButtonState( buttons.length - 1, lgOn );

    repaint();
  }

  private void sendPowerCommand(int code) {
  }

  /**
   * Decodes the command and button index, handles local commands (some returning early), and
   * forwards the rest, possibly with a rewritten command, through dispatchAction.
   */
  @Override
  public void actionPerformed(ActionEvent ev) {
    int cid = DeviceClientManager.getActiveClientIndex();
    // get command from ev
    int id = ev.getID();
    String cmd = ev.getActionCommand();
    
    // Events with id ACTION_FIRST come from menu items and carry "<command>@<index>"; other events
    // are taken to carry the button index as their id, e.g. "Zoom@4" yields id 4 and command
    // "Zoom".
    if (id == ActionEvent.ACTION_FIRST) {
      // menu item commands carry the button index after '@'
      String[] strs = cmd.split("@");
      if (strs.length<2)
       return;

      id = Integer.parseInt(strs[1]);
      cmd = strs[0];
    }
    
    // The index must point into buttons[]; a malformed number throws NumberFormatException from
    // parseInt above.
    OSDButton src = buttons[id];
    // Showing the primary label means the bar is not docked, so clicking docks: "Always on Top"
    // flips to "Auto Hide" and docked becomes true. Unlike the branches below, this one is
    // followed by the log check and then dispatch.
    if (cmd.equals("Dock")) {
      docked = src.getLabel().equals(buttonSpecs[id][0]);
      message = updateButtonState(id, docked);
      repaint();
    }
    // Toggles logging, creating one temporary file named with the "SLG" prefix in the system temp
    // directory the first time, and forwards "log_on" or "log_off".
    if (cmd.equals("log")) {
      // If the file cannot be created the error is logged and logFilePath stays null, so the next
      // click tries again.
      if (logFilePath == null) {
        try {
          File f = File.createTempFile("SLG", "", new File(System.getProperty("java.io.tmpdir")));
          logFilePath = f.getAbsolutePath();
        } catch (Exception ex) {
          ErrorReporter.getInstance().logException(0, ex);
        }
      }
      // A button still showing its primary label is turned on by this click.
      boolean enable = src.getLabel().equals(buttonSpecs[id][0]);

      if (src.getLabel().equals(buttonSpecs[id][0])) {
        cmd = "log_on";
      } else {
        cmd = "log_off";
      }
      updateButtonState(id, enable);
      repaint();
    }        
    else if (cmd.equals("TSettings")) {
      SettingsDialog.getInstance().display(true);
      return;
    }
		else if ( cmd.equals( "SOUND" ) ) {
      // The button flips state and the menu item copies its icon; the command is still forwarded.
      soundOn = src.getLabel().equals(buttonSpecs[id][0]);
      updateButtonState(id, soundOn);
      soundItem.setIcon(new ImageIcon(buttons[soundIndex].getImage()));
      // pass this through to the handler
    }
		else if ( cmd.equals( "autoScan" ) ) {
      // Starts scanning from the active handler's current position; the command is then also
      // forwarded.
      ConnectionHandler currHandler = DeviceClientManager.getActiveHandle();

      // Offset 0 means the position array is read from its start.
      DeviceClientManager.getInstance().applyRemotePosition(currHandler.getPosition(), 0);

      DeviceClientManager.getInstance().setScanning( true );
    }
    else if (cmd.equals("PowerOn")) {
      // Any answer other than Yes, including closing the dialog, cancels.
      if (JOptionPane.showConfirmDialog(this,
                	"You are about to control power. \nDo you want to proceed?",
          "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        
        return;
      }
      sendPowerCommand(1);
    }
    else if (cmd.equals("PowerOff")) {
      if (JOptionPane.showConfirmDialog(this,
				       "You are about to control power. \nDo you want to proceed?",
				       "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {

        return;
      }
      sendPowerCommand(0);
    }
    else if (cmd.equals("PowerReboot")) {
      sendPowerCommand(2);
    }
    else if (cmd.equals( "prePort" ) ) {
      // Port stepping is ignored while the viewer thread is running.
      if (ViewerHost.viewer != null &&
					ViewerHost.viewer.getThread().isAlive()) return;

      // Offsets -1 and +1 move to the previous and next port relative to the active one.
      int index = DeviceClientManager.getActivePortIndex();
      PortMenu.instance.selectPortByOffset(index, -1);
      return;
    }
    else if (cmd.equals( "nextPort" ) ) {
      if (ViewerHost.viewer != null &&
					ViewerHost.viewer.getThread().isAlive()) return;

      int index = DeviceClientManager.getActivePortIndex();
      PortMenu.instance.selectPortByOffset(index, 1);
      return;
    }

    else if (cmd.equals( "MessageCenter" ) ) {
      try {
        AgentClient.getInstance().showWindow(true);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return;
    }

    else if (cmd.equals( "arrMode" ) ) {
      // Array mode is refused while the viewer thread is alive, and the viewer is stopped when a
      // root frame exists.
      if (ViewerHost.viewer!=null) {
        if (ViewerHost.viewer.getThread().isAlive()) {
          return;
        }
	      if ((( ViewerHost ) ViewerHost.getInstance()).getRootFrame() != null )
          ViewerHost.viewer.stop(); 
      }
      // enter TvWall mode
      ConnectionHandler currentHandler = ViewerHost.getInstance();

      DeviceClientManager.getInstance().setScanning( false );

      // The session buffer is 16 bytes, so in the concatenated packet the position bytes start at
      // offset 16.
      byte[] sessionBuf = new byte[16];
      byte[] authData = new byte[8];
      currentHandler.getSessionInfo(sessionBuf, authData);

      byte[] pos = ( currentHandler.getPosition() );

      // The combined buffer is the session bytes, then the position, then the state packet without
      // its first 4 bytes.
      byte[] bq = ByteUtil.concat(sessionBuf, pos);

      byte []tmp = PortMenu.instance.buildStatePacket( currentHandler );
      // With a 4-byte position and a 10-byte state packet the buffer is 16 + 4 + 6 = 26 bytes.
      byte []apply = new byte[bq.length + tmp.length-4];
      System.arraycopy( bq, 0, apply, 0, bq.length );

      // skip the first 4 bytes of the state packet
      System.arraycopy( tmp, 4, apply, bq.length, tmp.length-4 );

      // These calls read the same buffer at offsets 16 and 20 and then close the current session
      // before refreshing client states.
      DeviceClientManager.getInstance().applyRemotePosition(apply, 16);
      DeviceClientManager.getInstance().loadSettings( apply, 20 );
      DeviceClientManager.getInstance().handleClosed( sessionBuf );
      DeviceClientManager.getInstance().refreshClientStates();

      // Hide current handler
      ( ( ViewerHost ) currentHandler ).showWindow( false, null );

      PanelManager.getInstance(0).resetLabel();
      PanelManager.getInstance(0).getGrid().setScrollMode( false );
      PanelManager.getInstance(0).getGrid().relayout( true );
      CC2000Agent.frameManager.raiseMain( true );

      try {
        CC2000Agent.log("starttvwall");
	      if ( PanelManager.getInstance(0).isResized() )
            DeviceClientManager.getInstance().setViewMode( true );
      } catch (Exception e1) {
        e1.printStackTrace();
        JOptionPane.showMessageDialog(null, ByteUtil.formatException(e1));
      }
      return; 
    }
    else if (cmd.equals( "rTV" ) ) {
      try {
        AgentClient.getInstance().sendScreenSize();
      } catch (Exception ex1) {
        ex1.printStackTrace();
      }
      return;
    }

    else if (cmd.equals( "ChgPrt" ) ) {
      if (ViewerHost.viewer != null &&
				  ViewerHost.viewer.getThread().isAlive()) return;

    	// The port popup opens just right of the port button, at its top edge.
    	int x = buttons[portButtonIndex].getX() + buttons[portButtonIndex].getWidth();
    	int y = buttons[portButtonIndex].getY();
      JPopupMenu menu = new JPopupMenu();
    	// Adding the cached items to the new popup removes them from portMenu, which is why
    	// portMenuInPopup records where they are.
    	Component[] menuItems = portMenuItems;
    	for ( int i = 0; i < menuItems.length; i++ ) {
    		menu.add( menuItems[ i] );
    	}
      portMenuInPopup = false;
      menu.show(this, x, y);
    }
    else if (cmd.equals( "Zoom" ) ) {
      // Returns without a menu when zoom is blocked.
      if (isZoomAllowed()) { return; }
      int x = buttons[zoomButtonIndex].getX() + buttons[zoomButtonIndex].getWidth();
      int y = buttons[zoomButtonIndex].getY();
      JMenu menu = createZoomMenu(zoomButtonIndex, zoomIndex);
      menu.getPopupMenu().show(this, x, y);
      return;
    }
    else if (cmd.equals( "MSCursor" ) ) {
      int x = buttons[cursorButtonIndex].getX() + buttons[cursorButtonIndex].getWidth();
      int y = buttons[cursorButtonIndex].getY();
      JMenu menu = createCursorMenu(cursorButtonIndex, cursorMode);
      menu.getPopupMenu().show(this, x, y);
      return;
    }
    else if (cmd.equals( "PlayMacro" ) ) {
      // Nothing opens when no macro button was found or the user has no macros.
      if (macroButtonIndex < 0) { return; }
      int x = buttons[macroButtonIndex].getX() + buttons[macroButtonIndex].getWidth();
      int y = buttons[macroButtonIndex].getY();
      JMenu menu = createMacroMenu(macroButtonIndex);
      if (menu != null) { menu.getPopupMenu().show(this, x, y); }
      
      return;
    }
    else if (cmd.equals( "ChgPwr" ) ) {
      if (powerButtonIndex < 0) { return; }
      int x = buttons[powerButtonIndex].getX() + buttons[powerButtonIndex].getWidth();
      int y = buttons[powerButtonIndex].getY();
      JMenu menu = createPowerMenu(powerButtonIndex);
      if (menu != null) { menu.getPopupMenu().show(this, x, y); }
      
      return;
    }
    else if (cmd.startsWith("PlayMacroMenu_")) {
      // For "PlayMacroMenu_cmdI_3" the split yields "cmdI" and "3", and macro 3 is played.
      String[] macroStrs = cmd.substring("PlayMacroMenu_".length()).split("_");

      if (macroStrs.length<2)
        return;
      String name = macroStrs[0];

      // The index comes from createMacroMenu's loop, so it matches the macro list order at the
      // time the menu was built.
      int index = Integer.parseInt(macroStrs[1]);
      MacroManager.getDefaultInstance(cid).playMacro(this, 100, index);
      return;
    }
    else if (cmd.startsWith("zoom_")) {
	    // For "zoom_Zoom75_1" the split gives "Zoom75" and "1": the zoom index becomes 1 and
	    // "Zoom75" is forwarded.
	    String[] strs = cmd.substring( 5 ).split("_");
      if (strs.length<2)
        return;
      cmd = strs[0];
      // Only updates the radio selection; the renamed command reaches the handler through
      // dispatchAction below.
      setZoomIndex(Integer.parseInt(strs[1]));
    }
    else if (cmd.startsWith("cursor_")) {
	    String[] strs = cmd.substring( 7 ).split("_");
      if (strs.length<2)
        return;
      cmd = strs[0];
      setCursorMode(Integer.parseInt(strs[1]));
    }
    else if (cmd.startsWith("mouse_")) {
	    String[] strs = cmd.substring( 6 ).split("_");
      if (strs.length<2)
        return;
      cmd = strs[0];
      setMouseAdjMode(Integer.parseInt(strs[1]));
    }
    else if (cmd.equals( "AdjMouse" ) ) {
      // Clicking the mouse sync button switches between options 0 and 1 only.
      if ( mouseAdjSelected == 1 )
        mouseAdjSelected = 0;
      else
        mouseAdjSelected = 1;
      
      setMouseAdjMode( mouseAdjSelected );
    }
    else if ( cmd.equalsIgnoreCase( "Configuration") ) {
      // The layout is redone only when the dialog reports it was accepted, since it may change
      // which buttons are enabled.
      JFrame parentFrame = ViewerHost.viewer.getTopFrame();
      IconControlPanel pnl = new IconControlPanel( parentFrame, true );
      pnl.setVisible( true );
      // the button layout may have changed
      if ( pnl.isAccepted() ) {
	      layoutButtons();
      }
      return;
    }
		else if ( cmd.equals( "SoftkeyCmd" ) ) {
      OnScreenKeyboard.getInstance(cid).setDialogVisible(true);
				return;
			}
    else if ( cmd.equals("Macro")) {
      MacroModFrame.getInstance(cid).setVisible(true);
      return;
    }
		else if ( cmd.equals( "scale" ) ) {
      // Helper windows are hidden around the screen mode change and shown again afterwards.
      MacroModFrame.getInstance(cid).onFrameHidden();
      OnScreenKeyboard.hideAll();
      dispatchAction(ev, cmd);
      MacroModFrame.getInstance(cid).onFrameShown();
      OnScreenKeyboard.showAll();

      // Re-reads the shared grayscale flag, which the screen mode change may have altered.
      setGrayscaleOn(sharedSettings.grayscale);

			return;
		}
	  // Gray flips the shared flag here and still falls through to dispatch.
	  if ( cmd.equals( "Gray" ) ) {
      sharedSettings.grayscale = !sharedSettings.grayscale;
      setGrayscaleOn(sharedSettings.grayscale);
  	}
	  else if (cmd.equals("Exit")) {
	    // handled by the listener
	  }
    else if (cmd.equals("ScrLock")) {
      OnScreenKeyboard.getInstance(cid).keyPanel.toggleScrollLock();
      return;
    }
    else if (cmd.equals("CapsLock")) {
      OnScreenKeyboard.getInstance(cid).keyPanel.toggleCapsLock();
      return;
    }
    else if (cmd.equals("NumLock")) {
      OnScreenKeyboard.getInstance(cid).keyPanel.toggleNumLock();
      return;
    }
	  else if ( cmd.equals( "broadcast" ) ) {
		  // The broadcast button becomes the event source before forwarding.
		  ev.setSource(buttons[id]);
  	}
	  // Commands that were not returned from above are forwarded, including renamed ones such as
	  // "log_on" and "Zoom75".
	  dispatchAction(ev, cmd);
  }

  /**
   * Rebuilds the event with the decoded command, keeping source, id, time and modifiers, and sends
   * it to the active device handle when a PortMenu exists, otherwise to the registered listener if
   * any.
   */
  private void dispatchAction(ActionEvent ev, String command) {
    ActionEvent e = new ActionEvent(ev.getSource(), ev.getID(), command, ev.getWhen(),
        ev.getModifiers());
    if (PortMenu.instance == null) {
      if (actionListener != null) {
        actionListener.actionPerformed(e);
      }
    }
    else {
      DeviceClientManager.getActiveHandle().init(e);
    }
  }

  /**
   * Updates only the stored index and radio selection, ignoring values outside zoomOptions;
   * nothing is dispatched.
   */
  public void setZoomIndex( int zoomIndex ) {
    if ( zoomIndex < 0 || zoomIndex >= zoomOptions.length )
      return;

    this.zoomIndex = zoomIndex;
  	if ( zoomMenu == null )
	    return;
    ((JRadioButtonMenuItem) zoomMenu.getItem( this.zoomIndex )).setSelected(true);
  }

  /**
   * Clicks the radio item, which runs actionPerformed and forwards the zoom command; it does
   * nothing before the menu exists.
   */
  public void selectZoom( int zoomIndex ) {
    if ( zoomIndex < 0 || zoomIndex >= zoomOptions.length )
      return;

  	if ( zoomMenu == null )
	    return;
    ((JRadioButtonMenuItem) zoomMenu.getItem( zoomIndex )).doClick();
  }

  /**
   * Like selectZoom, clicking the item routes through actionPerformed and setCursorMode.
   */
  public void selectCursor(int cursorIndex) {
    if (cursorIndex < 0 || cursorIndex >= cursorOptions.length)
      return;
  	if ( cursorMenu == null )
  	  return;
    ((JRadioButtonMenuItem) cursorMenu.getItem(cursorIndex)).doClick();
  }

  /**
   * Applies a cursor option: for device types 1, 9 and 8600 in mode 2 the window title shows a key
   * hint, and for other cases the saved title is restored; then icons, settings and visibility are
   * updated.
   */
  public void setCursorMode(int mode) {
    int cid = DeviceClientManager.getActiveClientIndex();
    if (cursorMenu == null) {
      return;
    }
    if (mode >= 0 && mode < cursorOptions.length) {
      ModeUpdater c = ErrorReporter.getInstance().getViewer(0);
      // The title is saved only if it does not already hold the hint, so repeated calls keep the
      // first real title.
      if ((AppState.deviceType == 1
            || AppState.deviceType == 9
            || AppState.deviceType == 8600)
            && mode == 2) {
        String s = MacroManager.getDefaultInstance(cid).getCursorToggleText();
        cursorHint = "Press " + s + " to show local cursor.";
        // the hint is shown in the window title
          if (c != null && c.getTopFrame() != null) {
          String title = c.getTopFrame().getTitle();
          if (title.indexOf(" to show local cursor.") < 0) {
            savedTitle = title;
          }
          c.getTopFrame().setTitle(cursorHint);
        }
        if (grayscaleOn) {
        }
      }
      else {
        cursorHint = null;
        // The title is restored only when AppState.tvTitle is set and a title was saved.
        if (AppState.tvTitle != null && c != null && c.getTopFrame() != null && savedTitle != null ) {
          c.getTopFrame().setTitle(savedTitle);
        }
      }
      DebugUtil.log("cursor: " + mode + ", mouseSelIdx: " + mouseAdjSelected);
      
      // The previous mode is passed before cursorMode is overwritten.
      if (cursorMode != mode) {
        MacroManager.getDefaultInstance(cid).setActiveIndex(cursorMode);
      }
      cursorMode = mode;
      MacroManager.getDefaultInstance(cid).refresh();

      AppState.cursorSetting = mode;
      ((JRadioButtonMenuItem) cursorMenu.getItem(cursorMode)).setSelected(true);
      cursorMenu.setIcon(new ImageIcon(loadImage(cursorOptions[cursorMode], 2)));
      buttons[cursorButtonIndex].setImage( null, loadImage(cursorOptions[cursorMode],
				2 ) );
      // The new mode is stored both in AppState and in the shared settings.
      sharedSettings.cursorMode = mode;

      // Reapplying the last requested visibility makes the mode 2 hide rule take effect at once.
      setVisible(toolBarShown);

      repaint();
    }
  }

  /**
   * Ignores calls before the mouse sync submenu exists or with an index outside mouseAdjOptions.
   */
  private void setMouseAdjMode(int mode) {
    if (mouseAdjIndex < 0) {
      return;
    }
    if (mode >= 0 && mode < mouseAdjOptions.length) {
      mouseAdjSelected = mode;
      // Re-running setCursorMode with the unchanged mode refreshes macros, title and visibility.
      setCursorMode( cursorMode );
      ((JRadioButtonMenuItem) mouseAdjMenu.getItem(mouseAdjSelected)).setSelected(true);
      mouseAdjMenu.setIcon(new ImageIcon(loadImage(mouseAdjOptions[mouseAdjSelected], 2)));
      // Mode 1 shows its own icon on the button; every other mode shows option 0's icon.
      int idx = ((mode == 1) ? 1 : 0);
      buttons[mouseAdjIndex].setImage( null, loadImage( mouseAdjOptions[idx],
				2 ) );
    }
  }

  /**
   * Returns the live compacted table; its rows may hold Image objects in the icon columns.
   */
  public Object[][] getButtonSpecs() {
    return buttonSpecs;
  }

  /**
   * Body of the hide thread: after one second it sets opacity from the transparency setting, and
   * if the first button shows its primary label it either collapses the bar to the icon or hides
   * it in a snap zone.
   */
  @Override
  public void run() {
    try {
      // An interrupt during this sleep ends the thread silently, which is how entering the bar or
      // a new message cancels the hide.
      Thread.sleep(1000L);
	    if ( sharedSettings.transparent ) {
        setOpacity(0.5f);
        toggleButton.setAlpha(0.5f);
      }
      else {
        setOpacity(1.0f);
        toggleButton.setAlpha(1.0f);
      }
      // A first button showing its alternate label keeps the bar in place after fading.
      if (buttons[0].getLabel().equals(buttonSpecs[0][0])) {

        updateSnapZones();
        // Away from both zones the bar collapses to the icon at its own position, but only when
        // icons are enabled in the shared settings.
        if (!getBounds().intersects(topSnapRect)
            && !getBounds().intersects(bottomSnapRect)) {

          // An empty rectangle is reported because the icon, not the bar, now occupies the area.
          if ( sharedSettings.iconEnabled ) {
            setVisible(false);
            toggleButton.setLocation(this.getLocation());
            setButtonsVisible(true);
            toggleButton.getParent().repaint();

            ErrorReporter.getInstance().notifyOsdRect(new Rectangle(0, 0, 0, 0));
          }
        }
        else {
          // Inside a zone the bar hides and its bounds are reported instead.
          setVisible(false);
          ErrorReporter.getInstance().notifyOsdRect(getBounds());
        }
      }
    }
    catch (InterruptedException ex) {
    }
    catch (Exception exx) {
      exx.printStackTrace();
    }
  }

  /**
   * Returns the Image in slot idx, loading "<name>.gif" and caching it back into the row the first
   * time, so each icon is loaded once.
   */
  private Image loadImage(Object[] iconDefs, int idx) {
    Image img = null;
    if ( iconDefs[ idx ] instanceof Image ) {
			img = ( Image) iconDefs[ idx ];
    }
    else {
	    img = ImageLoader.loadImage(iconDefs[idx] + ".gif");
			iconDefs[idx] = img;
    }

    return img;
  }

  /**
   * Stand-alone demo that shows a bar over a test frame and exercises stream serialization.
   */
  public static void main(String[] args) {
    OSDToolBar toolbar = null;
    JFrame f = new JFrame(ProductInfo.getProductTitle());
    f.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    JLayeredPane parent;
    // Settings are assigned before construction because the constructor lays out buttons from
    // them.
    sharedSettings = new CCModeSettings();
    toolbar = new OSDToolBar();
    parent = new JLayeredPane();
    parent.setLayout(null);
    parent.setOpaque( true );
    parent.setBackground( Color.yellow );
    JLabel l = new JLabel( "This is a test" );
    l.setForeground( Color.yellow );
    l.setBackground( Color.black );
    f.getContentPane().setBackground( Color.black );
    f.getContentPane().add( l );
    // Bars go into the frame's layered pane so they float over the content.
    f.getLayeredPane().add( toolbar, JLayeredPane.POPUP_LAYER );
    f.setSize( 800, 600 );
    f.setUndecorated( false );
    f.setVisible( true );

    {
      // Writes and reads back over a pipe in the same thread, which works here because the pipe's
      // buffer holds the whole payload.
      PipedOutputStream pos = new PipedOutputStream();

      PipedInputStream pin = null;
      try {
        pin = new PipedInputStream(pos);

        pos.write("test".getBytes());
        pos.flush();
        byte[] buf = new byte[1024];
        int n = pin.read(buf);

        System.out.println("n=" + n + "; str=" + new String(buf, 0, n));

        DevicePort p = new DevicePort();
        p.deviceName = "device Name";
        ObjectOutputStream oos = new ObjectOutputStream(pos);
        oos.writeObject(p);
        oos.flush();

        n = pin.read(buf);

        System.out.println("n=" + n);

        pos = new PipedOutputStream();
        pin = new PipedInputStream(pos);

        // Copies the bytes of the serialized object into a fresh pipe so an ObjectInputStream can
        // read it back.
        pos.write(buf, 0, n);
        pos.flush();
        ObjectInputStream ois = new ObjectInputStream(pin);

        Object p2 = ois.readObject();
        System.out.println("object=" + p2 + "; cls=" + p2.getClass().getName());

        // The second round trip uses the byte-array helpers instead of pipes.
        p.userName = "ppp";
        byte[] buf2 = serialize(p);
        Object p3 = deserialize(buf2);
        System.out.println("byteLen=" + buf2.length + ";object=" + p3 + "; cls="
            + p3.getClass().getName());
      }
      catch (Exception iox) {
        iox.printStackTrace();
      }
    }

  }

  /**
   * Writes one object with Java serialization and returns its bytes; the object must be
   * Serializable or an exception is thrown.
   */
  public static byte[] serialize(Object obj) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream os = new ObjectOutputStream(out);
    os.writeObject(obj);
    os.flush();
    os.close();
    out.close();

    // Closing a ByteArrayOutputStream does not discard its contents, so the bytes are still
    // available here.
    return out.toByteArray();
  }

  /**
   * Reads exactly one object back from bytes produced by serialize; it throws if the class is
   * unknown or the data is truncated.
   */
  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    ObjectInputStream is = new ObjectInputStream(in);
    Object obj = is.readObject();
    is.close();
    in.close();

    return obj;
  }
}
