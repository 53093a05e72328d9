/*
 * Builds and keeps in step a dockable toolbar and a matching right-click popup menu for one remote
 * session, both driven by the toolButtons and menuButtons spec tables. Whether an entry appears
 * comes from device option codes asked of the frame's handler, from a saved byte array of flags in
 * the session's DisplaySettings, or from both. handleAction dispatches on the command string to
 * change cursor and mouse sync modes, open submenus, step or scan ports, start array mode and
 * confirm outlet power operations, then passes the event on to the listener. The settings object,
 * the two sync mode fields, activeCommand and the cached port menu components are shared by these
 * paths.
 */
package com.jalvoro.javaclient;

import aten.ByteUtil;
import aten.ConnectionHandler;
import aten.VideoWallController;
import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession2;
import aten.CC2000Agent.PortBinding;
import aten.component.PanelManager;
import aten.client.PortMenu;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Call order matters: the constructor only fetches settings, initButtons must run before any
 * method that touches a button field because those fields stay null until it matches commands, and
 * hideAfterDelay writes the panel state back and unregisters it.
 */
public class ToolBarPanel extends DockablePanel {
	/**
	 * Array order fixes the toolbar order and the layout of the saved flag bytes, since
	 * refreshButtons takes one byte per flagged, visible entry in this order. Entry 0 is a
	 * placeholder that initButtons fills with the inherited pin button. TB_Previous, TB_Next,
	 * TB_Scan and TB_Array also appear in menuButtons, but their button fields come from these
	 * copies. rebuildPopupMenu stops at Exit, so the lock-key and About entries after it never
	 * reach the popup.
	 */
	ToolButtonSpec[] toolButtons = { new ToolButtonSpec(0, true, true, null, this),
			new ToolButtonSpec(1, true, false, false,
					new JButton(), "/res/tb_macro.gif", "Macro", "Macro", this),
			new ToolButtonSpec(2, true,
					true, true, new JButton(), "/res/tb_settings.gif",
					"Video Settings", "Settings", this),
			new ToolButtonSpec(3, true,
					false, false, new JButton(), "/res/tb_autosync.gif",
					"Video Auto-Sync", "AUTO_SYNC", this),
			new ToolButtonSpec(4, true,
					false, false, new JButton(), "/res/tb_window.gif",
					"Screen Mode", "scale", this),
			new ToolButtonSpec(5, true,
					false, false, new JButton(), "/res/tb_snapshot.gif",
					"Snapshot", "Snapshot", this),
			new ToolButtonSpec(6, true,
					false, true, new JButton(), "/res/tb_msgboard.gif",
					"Message Board", "MessageCenter", this),
			new ToolButtonSpec(7, true, false,
					true, new JButton(), "/res/tb_kb_cad.gif", "Ctrl+Alt+Del",
					"CADCmd", this),
			new ToolButtonSpec(8, true,
					false, false, new JButton(), "/res/tb_grayscale.gif",
					"Set To Grayscale", "Gray", this),
			new ToolButtonSpec(9, true,
					false, false, new JButton(), "/res/tb_vm.gif",
					"Virtual Media", "VMEDIA", this),
			new ToolButtonSpec(10, true, false,
					false, new JButton(), "/res/tb_zoom.gif", "Zoom", "Zoom",
					this),
			new ToolButtonSpec(11, true, false,
					false, new JButton(), "/res/tb_softkey.gif",
					"On-screen Keyboard", "SoftkeyCmd", this),
			new ToolButtonSpec(12, true,
					false, false, new JButton(), "/res/tb_ms_cursor.gif",
					"Mouse Pointer", "MSCursor", this),
			new ToolButtonSpec(13, true,
					false, false, new JButton(), "/res/tb_ms_adj1.gif",
					"Mouse Sync Mode", "AdjMouse", this),
			new ToolButtonSpec(14, true, false,
					false, new JButton(), "/res/tb_sound_mute.gif", "Speaker",
					"Sound", this),
			new ToolButtonSpec(15, true,
					false, false, new JButton(), "/res/tb_macro_list.gif",
					"Macro List", "PlayMacro", this),
			new ToolButtonSpec(16, true, false,
					false, new JButton(), "/res/power.gif", "PON", "PON", this),
			new ToolButtonSpec(17, false, true,
					false, new JButton(), "/res/porton.gif", "Port List",
					"ChgPrt", this),
			new ToolButtonSpec(31, false,
					true, false, new JButton(), "/res/t_back.gif",
					"Move to Previous Port", "TB_Previous", this),
			new ToolButtonSpec(32, false,
					true, false, new JButton(), "/res/t_forward.gif",
					"Move to Next Port", "TB_Next", this),
			new ToolButtonSpec(34, false,
					true, false, new JButton(), "/res/t_scanport.gif",
					"Autoscan", "TB_Scan", this),
			new ToolButtonSpec(35, false,
					true, false, new JButton(), "/res/t_arraymode.gif",
					"Start Array Mode", "TB_Array", this),
			new ToolButtonSpec(18, true,
					true, true, new JButton(), "/res/tb_rtv_on.gif",
					"Tile Client Windows", "rTV", this),
			new ToolButtonSpec(19, true,
					false, false, new JButton(), "/res/pip.gif", "Multi-View",
					"MULTIVIEW", this),
			new ToolButtonSpec(20, true,
					false, false, new JButton(), "/res/tb_brightness.gif",
					"Brightness/Contrast", "Brightness", this),
			new ToolButtonSpec(21, true, false,
					false, new JButton(), "/res/tb_config.gif",
					"Customize Control Panel", "Configuration", this),
			new ToolButtonSpec(22, false, false,
					true, new JButton(), "/res/tb_exit.gif", "Exit", "Exit",
					this),
			new ToolButtonSpec(24, false, false, true,
					new JButton(), "/res/tb_led_num_off.gif", "Number Lock",
					"NumLock", this),
			new ToolButtonSpec(25, false, false, true,
					new JButton(), "/res/tb_led_cap_off.gif", "Caps Lock",
					"CapsLock", this),
			new ToolButtonSpec(26, false, false, true,
					new JButton(), "/res/tb_led_scrl_off.gif", "Scroll Lock",
					"ScrlLock", this),
			new ToolButtonSpec(27, true, false,
					true, new JButton(), "/res/help.PNG", "About",
					"About", this) };

	/**
	 * Port entries inserted right after the active command's entry, on the toolbar through
	 * updateOutletStates and in the popup through addMenuItems, and only under option 100. Indices
	 * 0 to 3 need option 18, and indices 4 to 7 need options 19 to 22 in that order.
	 */
	ToolButtonSpec[] menuButtons = {
			new ToolButtonSpec(30,
					true, false, false, new JButton(), "/res/t_back1.gif",
					"First Port", "TB_First", this),
			new ToolButtonSpec(31,
					true, false, false, new JButton(), "/res/t_back.gif",
					"Previous Port", "TB_Previous", this),
			new ToolButtonSpec(32,
					true, false, false, new JButton(), "/res/t_forward.gif",
					"Next Port", "TB_Next", this),
			new ToolButtonSpec(33,
					true, false, false, new JButton(), "/res/t_forward1.gif",
					"Last Port", "TB_Last", this),
			new ToolButtonSpec(34,
					true, false, false, new JButton(), "/res/t_scanport.gif",
					"Autoscan", "TB_Scan", this),
			new ToolButtonSpec(35,
					true, false, false, new JButton(), "/res/t_arraymode.gif",
					"Start Array Mode", "TB_Array", this),
			new ToolButtonSpec(36,
					true, false, false, new JButton(), "/res/t_line0.gif",
					"Cat5 Cable Length", "TB_Cat5", this),
			new ToolButtonSpec(37,
					true, false, false, new JButton(), "/res/t_osd.gif",
					"Open GUI", "TB_OSD", this) };

	/**
	 * Indexed by cursor mode: handleAction maps each command to mode 0, 1 or 2, and
	 * updateMenuSelection reads cursorCommands[mode], so the saved mode has to stay within 0 to 2.
	 */
	public static final String[] cursorCommands = {
			"cursor1", // dual
			"cursor2", // crosshairs
			"cursor3" // single
	};

	/**
	 * Indexed by mouse sync mode minus one: handleAction maps these to modes 1 to 5, so mode 3
	 * selects the AutomaticMac2 item, while modes 0 and 10 have no item.
	 */
	public static final String[] msSyncCommands = { "AutomaticMS",
			"ManualMS", "AutomaticMac2", "AS3.0", "AIX" };

	ImageIcon[] lineIcons;
	ImageIcon cursorDualIcon;
	ImageIcon cursorCrossIcon;
	ImageIcon cursorSingleIcon;
	ImageIcon adjIcon0;
	ImageIcon adjIcon1;
	ImageIcon adjIcon2;
	ImageIcon adjIcon3;
	ImageIcon adjLinuxIcon;
	ImageIcon adjAixIcon;
	ImageIcon vmIcon;
	ImageIcon vmIcon2;
	ImageIcon soundMuteIcon;
	ImageIcon soundOnIcon;

	private JButton msCursorButton;
	private JButton adjMouseButton;
	private JButton zoomButton;
	private JButton grayButton;
	private JButton vmediaButton;
	private JButton settingsButton;

	private JButton numLockButton;
	private JButton capsLockButton;
	private JButton scrlLockButton;
	private JButton playMacroButton;
	private JButton soundButton;
	private JButton cat5Button;
	private JButton brightnessButton;
	private JButton ponButton;
	private JButton rtvButton;
	private JButton tbArrayButton;
	private JButton tbScanButton;

	/**
	 * Values 0 to 5 and 10 each get their own icon and enabled state in applyMouseSyncMode.
	 */
	private int mouseSyncMode = 1;
	/**
	 * -1 means nothing is pending. applyMouseSyncMode(0) sets it to 2, and getRemoteMouseSyncMode
	 * uses it in place of mode 0.
	 */
	private int pendingSyncMode = -1;

	private DisplaySettings settings;

	private ApplicationFrame frame;

	DualFlag detailDialog;

	/**
	 * Entry after which the menuButtons are inserted, on the toolbar and in the popup.
	 * isButtonVisible switches it to MULTIVIEW whenever options 1004 and 27 are both supported.
	 */
	public String activeCommand = "Brightness";

	/**
	 * Under option 1004 this alone decides whether the MULTIVIEW entry shows.
	 */
	boolean multiView = false;

	private JButton portButton = null;
	private JButton nextPortButton = null;
	private JButton previousPortButton = null;
	private JMenu portMenu = null;
	private int portMenuIndex = 0;
	/**
	 * Children of the port submenu captured by rebuildPopupMenu; createPortMenuCopy moves them
	 * into the popup for the port button.
	 */
	private Component[] portMenuComponents = null;
	/**
	 * True right after rebuildPopupMenu captures the port components, and false once
	 * createPortMenuCopy has moved them.
	 */
	private boolean portMenuFresh = true;

	/**
	 * Session id from frame.getSessionId, used to find the PortMenu when stepping to the next or
	 * previous port.
	 */
	private int monitorId = -1;

	ImageIcon ledNumOnIcon;
	ImageIcon ledNumOffIcon;
	ImageIcon ledCapOnIcon;
	ImageIcon ledCapOffIcon;
	ImageIcon ledScrlOnIcon;
	ImageIcon ledScrlOffIcon;

	ActionListener listener;
	ActionListener menuListener;
	JPopupMenu popupMenu = new JPopupMenu();

	/**
	 * Null until setOutletInfo runs; createOutletMenu returns null while it is null.
	 */
	ChannelList outletInfo = null;

	/**
	 * Only stores references and fetches the settings; no button exists yet, so initButtons has to
	 * follow before the panel is used.
	 */
	public ToolBarPanel(ApplicationFrame f, ActionListener al) {
		super(f);
		frame = f;

		monitorId = frame.getSessionId();
		listener = al;
		menuListener = new ToolBarPanelActionHandler(this);

		// Settings are looked up by the session's target id, the same key used to register, style
		// and unregister this panel.
		settings = ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).getSettings();

		detailDialog = null;

		pendingSyncMode = -1;
	}

	/**
	 * Saves the current mode and position into the settings, so a later refreshAll can restore
	 * them, then drops the detail dialog and unregisters the panel.
	 */
	public void hideAfterDelay() {
		settings.setMode(this.getMode());
		settings.setX(this.getX());
		settings.setY(this.getY());

		detailDialog = null;

		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).unregister(this);
	}

	public ToolButtonSpec[] getToolButtons() {
		return toolButtons;
	}

	public ToolButtonSpec[] getMenuButtons() {
		return menuButtons;
	}

	public JButton getPlayMacroButton() {
		return playMacroButton;
	}

	/**
	 * Needs initButtons to have set the grayscale and virtual media fields. Under option 1004 the
	 * toolbar is rebuilt first, so the enabled states below land on the fresh layout.
	 */
	public void updateStatus(ClipboardData deviceInfo) {
		if (frame.getHandler().isOptionSupported(1004)) {
			refreshAll();
		}
		// A nonzero grayState disables the grayscale button, and zero enables it again.
		if (deviceInfo.grayState != 0)
			this.grayButton.setEnabled(false);
		else
			this.grayButton.setEnabled(true);
		// Device mode 0 disables virtual media, and any other mode enables it.
		if (deviceInfo.mode == 0) {
			this.vmediaButton.setEnabled(false);
		} else
			this.vmediaButton.setEnabled(true);
		// subMode 0 and 1 choose between the two virtual media icons; any other value keeps the
		// current icon.
		if (deviceInfo.subMode == 0)
			this.vmediaButton.setIcon(this.vmIcon);
		else if (deviceInfo.subMode == 1) {
			this.vmediaButton.setIcon(this.vmIcon2);
		}
		// Applies the inherited status text again and translates the pin and auto-hide labels for
		// the session.
		setStatus(this.statusText);

		final int sessionId = frame.getSession().getTargetId();
		alwaysOnTopText = Localizer.forSession(sessionId).translate(
				"Always On Top");
		autoHideText = Localizer.forSession(sessionId).translate("Auto Hide");
	}

	/**
	 * isButtonVisible uses this to hide port stepping, scanning and array mode when there is
	 * exactly one port.
	 */
	private boolean isSingleServer() {
		if (DeviceClientManager
				.getInstance().getPortList().size() == 1)
			return true;
		return false;
	}

	public void initButtons() {
		// Must come first: it provides pinButton, which fills the placeholder in entry 0.
		super.initialize(this.settings);

		this.toolButtons[0].button = pinButton;
		this.toolButtons[0].label = "Always on Top";

		// Starts at 1 to skip the pin entry. Commands match ignoring case, so "MsCursor" finds the
		// MSCursor entry; an entry with a null or empty command gets no listener and no field.
		for (int i = 1; i < toolButtons.length; i++) {
			addButtonSpec(toolButtons[i]);
			if ((toolButtons[i].command != null)
					&& (!(toolButtons[i].command.equals("")))) {
				toolButtons[i].button.addActionListener(menuListener);

				if (toolButtons[i].command.equalsIgnoreCase("MsCursor"))
					this.msCursorButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("AdjMouse"))
					this.adjMouseButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("Zoom"))
					this.zoomButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("Gray"))
					this.grayButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("Settings"))
					this.settingsButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("VMEDIA"))
					this.vmediaButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("NumLock"))
					this.numLockButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("CapsLock"))
					this.capsLockButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("ScrlLock"))
					this.scrlLockButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("PlayMacro"))
					this.playMacroButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("Sound"))
					this.soundButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("PON")) {
					this.ponButton = toolButtons[i].button;
					// PON stays disabled until setOutletInfo gets a nonzero outlet count.
					this.ponButton.setEnabled(false);
				} else if (toolButtons[i].command.equalsIgnoreCase("ChgPrt")) {
					this.portButton = toolButtons[i].button;
				} else if (toolButtons[i].command.equalsIgnoreCase("rTV"))
					this.rtvButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("TB_Array"))
					this.tbArrayButton = toolButtons[i].button;
				else if (toolButtons[i].command.equalsIgnoreCase("TB_Scan"))
					this.tbScanButton = toolButtons[i].button;
				else if (toolButtons[i].command
						.equalsIgnoreCase("Brightness")) {
					this.brightnessButton = toolButtons[i].button;
				} else if (toolButtons[i].command.equalsIgnoreCase("TB_Next")) {
					this.nextPortButton = toolButtons[i].button;
				} else if (toolButtons[i].command
						.equalsIgnoreCase("TB_Previous")) {
					this.previousPortButton = toolButtons[i].button;
				}

			}
		}

		// Every menu button gets the listener now, though updateOutletStates decides later which
		// ones show; only the Cat5 button is kept in a field.
		for (int i = 0; i < menuButtons.length; i++) {
			addButtonSpec(menuButtons[i]);
			menuButtons[i].button.addActionListener(menuListener);

			if (menuButtons[i].command.equalsIgnoreCase("TB_Cat5")) {
				this.cat5Button = menuButtons[i].button;
			}
		}

		// Indexed 0 to 2 by the length code passed to updateCat5Button.
		lineIcons = new ImageIcon[3];
		lineIcons[0] = new ImageIcon(
				getClass()
						.getResource("/res/t_line0.gif"));
		lineIcons[1] = new ImageIcon(
				getClass()
						.getResource("/res/t_line1.gif"));
		lineIcons[2] = new ImageIcon(
				getClass()
						.getResource("/res/t_line2.gif"));

		this.ledNumOnIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_led_num_on.gif"));
		this.ledNumOffIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_led_num_off.gif"));
		this.ledCapOnIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_led_cap_on.gif"));
		this.ledCapOffIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_led_cap_off.gif"));
		this.ledScrlOnIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_led_scrl_on.gif"));
		this.ledScrlOffIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_led_scrl_off.gif"));

		// setCursorIcon pairs these with cursor modes: 0 dual, 1 crosshairs, 2 single.
		this.cursorSingleIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_ms_cursor.gif"));
		this.cursorDualIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_ms_cursor1.gif"));
		this.cursorCrossIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_ms_cursor2.gif"));

		// applyMouseSyncMode pairs these with modes: adjIcon0 with 0 and 10, adjIcon1 to adjIcon3
		// with 1 to 3, the Linux icon with 4 and the AIX icon with 5.
		this.adjIcon0 = new ImageIcon(
				getClass()
						.getResource("/res/tb_ms_adj0.gif"));
		this.adjIcon1 = new ImageIcon(
				getClass()
						.getResource("/res/tb_ms_adj1.gif"));
		this.adjIcon2 = new ImageIcon(
				getClass()
						.getResource("/res/tb_ms_adj2.gif"));
		this.adjIcon3 = new ImageIcon(
				getClass()
						.getResource("/resources/images/tb_ms_adj3.gif"));
		this.adjLinuxIcon = new ImageIcon(
				getClass()
						.getResource("/resources/images/tb_ms_linux.gif"));
		this.adjAixIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_aix.gif"));

		this.vmIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_vm.gif"));
		this.vmIcon2 = new ImageIcon(
				getClass()
						.getResource("/res/tb_vm2.gif"));
		this.soundMuteIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_sound_mute.gif"));
		this.soundOnIcon = new ImageIcon(
				getClass()
						.getResource("/res/tb_sound_on.gif"));

		// Without option 1004 the layout comes from the saved flags through refreshAll. With it,
		// applyVisibility lays the entries out, and updateStatus rebuilds through refreshAll
		// later.
		if (!frame.getHandler().isOptionSupported(1004))
			refreshAll();
		else
			applyVisibility();

		// Built once here, so setSpeakerIcon and syncMenuItem can find popup entries before the
		// first right-click.
		this.rebuildPopupMenu();

		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).register(this);
		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).applyStyle(this);
	}

	/**
	 * Without option 1004, or for a null command, every entry counts as visible. Otherwise the
	 * command maps to an option code and the entry shows only if the handler supports it. For
	 * example, Sound and Audio both map to 6. A command with no code stays visible.
	 */
	boolean isButtonVisible(ToolButtonSpec tbs) {
		boolean visible = true;

		if ((frame.getHandler().isOptionSupported(1004))
				&& (tbs.command != null)) {
			int code = -1;
			if (tbs.command.equalsIgnoreCase("Configuration"))
				code = 1;
			else if (tbs.command.equalsIgnoreCase("Zoom"))
				code = 3;
			else if (tbs.command.equalsIgnoreCase("Snapshot"))
				code = 4;
			else if (tbs.command.equalsIgnoreCase("AUTO_SYNC"))
				code = 5;
			else if (tbs.command.equalsIgnoreCase("Audio"))
				code = 6;
			else if (tbs.command.equalsIgnoreCase("VMEDIA"))
				code = 7;
			else if (tbs.command.equalsIgnoreCase("AdjMouse"))
				code = 10;
			else if (tbs.command.equalsIgnoreCase("SoftkeyCmd"))
				code = 11;
			else if (tbs.command.equalsIgnoreCase("Gray"))
				code = 13;
			else if (tbs.command.equalsIgnoreCase("MSCursor"))
				code = 14;
			else if (tbs.command.equalsIgnoreCase("PlayMacro"))
				code = 16;
			else if (tbs.command.equalsIgnoreCase("Sound"))
				code = 6;
			else if (tbs.command.equalsIgnoreCase("CADCmd"))
				code = 200;
			else if (tbs.command.equalsIgnoreCase("MessageCenter"))
				code = 201;
			else if (tbs.command.equalsIgnoreCase("Macro"))
				code = 9;
			else if (tbs.command.equalsIgnoreCase("Brightness"))
				code = 25;
			else if (tbs.command.equalsIgnoreCase("PON"))
				code = 27;
			else if (tbs.command.equalsIgnoreCase("ChgPrt"))
				code = 28;
			else if (tbs.command.equalsIgnoreCase("rTV"))
				code = 29;
			else if (tbs.command.equalsIgnoreCase("TB_Array"))
				code = 30;
			else if (tbs.command.equalsIgnoreCase("MULTIVIEW")) {
				// Returns before the option 27 check below, so the MULTIVIEW entry itself never
				// changes activeCommand.
				return this.multiView;
			}
			// Runs on every call that gets this far: activeCommand becomes MULTIVIEW, which
			// changes where the menu buttons are inserted.
			if (frame.getHandler().isOptionSupported(27)) {
				this.activeCommand = "MULTIVIEW";
			}
			if (code != -1) {
				visible = frame.getHandler().isOptionSupported(code);
			}
			// About does not use an option code; it follows config setting 2010.
			if (tbs.command.equalsIgnoreCase("About"))
				visible = frame.getConfig().getOptions()
						.isSettingEnabled(2010);
			// With a single port these four entries are hidden, whatever their option codes say.
			if ((isSingleServer())
					&& ((tbs.command.equalsIgnoreCase("TB_Previous"))
							|| (tbs.command
									.equalsIgnoreCase("TB_Next"))
							|| (tbs.command.equalsIgnoreCase("TB_Scan")) || (tbs.command
									.equalsIgnoreCase("TB_Array")))) {
				return false;
			}
		}
		return visible;
	}

	/**
	 * Lays out the toolbar without the saved flags. Entries whose enabled flag is clear follow
	 * isButtonVisible, while flagged entries are added only when highlight is set, with no
	 * visibility check. Menu buttons are not added on this path.
	 */
	void applyVisibility() {
		this.clearToolButtons();

		int index = 0;
		for (int i = 0; i < toolButtons.length; i++) {
			if (!(toolButtons[i].enabled)) {
				if (isButtonVisible(toolButtons[i]))
					addToolButton(toolButtons[i].button);
			} else {
				if (toolButtons[i].highlight)
					addToolButton(toolButtons[i].button);
				index++;
			}
		}
	}

	// Adds the port buttons whose saved flag is set; returns the index of the next flag.
	int updateOutletStates(byte[] data, int tmpIndex) {
		// Only runs with function 100. A flag byte is consumed only when its function is
		// supported, so the byte layout depends on the device. For example, starting at 7 with
		// functions 18-21 all present, 4+1+1+1 flags are read and 14 is returned, or 15 if
		// function 22 is also present. data must be long enough for every consumed index.
		if (frame.getHandler().isOptionSupported(100)) {
			int total = this.menuButtons.length;
			for (int i = 0; i < 4; i++) {
				if ((data[tmpIndex] != 0)
						&& (frame.getHandler().isOptionSupported(18)))
					addToolButton(this.menuButtons[i].button);
				if (frame.getHandler().isOptionSupported(18))
					tmpIndex++;
			}
			// Each remaining menu button, indices 4 to 7, has its own option, 19 to 22 in that
			// order.
			if ((data[tmpIndex] != 0)
					&& (frame.getHandler().isOptionSupported(19)))
				addToolButton(this.menuButtons[4].button);
			if (frame.getHandler().isOptionSupported(19)) {
				tmpIndex++;
			}
			if ((data[tmpIndex] != 0)
					&& (frame.getHandler().isOptionSupported(20)))
				addToolButton(this.menuButtons[5].button);
			if (frame.getHandler().isOptionSupported(20)) {
				tmpIndex++;
			}
			if ((data[tmpIndex] != 0)
					&& (frame.getHandler().isOptionSupported(21)))
				addToolButton(this.menuButtons[6].button);
			if (frame.getHandler().isOptionSupported(21)) {
				tmpIndex++;
			}
			if ((data[tmpIndex] != 0)
					&& (frame.getHandler().isOptionSupported(22)))
				addToolButton(this.menuButtons[7].button);
			if (frame.getHandler().isOptionSupported(22)) {
				tmpIndex++;
			}
		}

		return tmpIndex;
	}

	/**
	 * Lays out the toolbar from the saved flag bytes. Entries whose enabled flag is clear need
	 * only isButtonVisible; flagged entries also need a nonzero byte. The array must cover every
	 * index read, including the menu-button flags.
	 */
	void refreshButtons() {
		clearToolButtons();

		int tmpIndex = 0;
		byte[] devSettings = settings.getVisibleButtons();

		for (int i = 0; i < toolButtons.length; i++) {
			if (!(toolButtons[i].enabled)) {
				if (isButtonVisible(toolButtons[i]))
					addToolButton(toolButtons[i].button);
			} else {
				// The byte is read even for a hidden entry, but the index moves on only for a
				// visible one, so hidden entries take no byte. For example, if the second flagged
				// entry is hidden, the third flagged entry reads byte 1.
				if ((devSettings[tmpIndex] != 0)
						&& (isButtonVisible(toolButtons[i]))) {
					addToolButton(toolButtons[i].button);
				}
				if (isButtonVisible(toolButtons[i]))
					tmpIndex++;

			}

			// The menu-button flags are read right after the active command's entry.
			// isButtonVisible can switch activeCommand to MULTIVIEW during this loop, and that
			// decides which entry they follow.
			if ((toolButtons[i].command != null)
					&& (toolButtons[i].command.equalsIgnoreCase(this.activeCommand))) {
				tmpIndex = updateOutletStates(devSettings, tmpIndex);
			}
		}

	}

	/**
	 * Restores the saved cursor, position, expanded state and mode before the buttons are rebuilt.
	 * The panel is resized only after that rebuild, then registered again and restyled for the
	 * session.
	 */
	public void refreshAll() {
		setCursorIcon(this.settings.getCursorMode());

		revealAt(settings.getX(), settings.getY());

		if (isExpanded() != settings.isExpanded())
			setExpanded(settings.isExpanded());
		setMode(settings.getMode());

		refreshButtons();
		resizeToContent();

		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).unregister(this);
		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).register(this);
		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).applyStyle(this);
	}

	/**
	 * Each flag chooses the on or off icon for its lock-key button; initButtons must have set
	 * those three fields.
	 */
	public void setLedStates(boolean num, boolean caps, boolean scroll,
			boolean udf) {
		final int sessionId = frame.getSession().getTargetId();
		if (num)
			this.numLockButton.setIcon(this.ledNumOnIcon);
		else
			this.numLockButton.setIcon(this.ledNumOffIcon);
		if (caps)
			this.capsLockButton.setIcon(this.ledCapOnIcon);
		else
			this.capsLockButton.setIcon(this.ledCapOffIcon);
		if (scroll)
			this.scrlLockButton.setIcon(this.ledScrlOnIcon);
		else
			this.scrlLockButton.setIcon(this.ledScrlOffIcon);
	}

	/**
	 * Styles the menu through the session registry on every call, because menus here are built on
	 * demand, then shows it at x, y relative to c.
	 */
	public void showPopup(JPopupMenu menu, Component c, int x, int y) {
		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).applyStyle(menu);
		menu.show(c, x, y);
	}

	/**
	 * Rebuilds the popup on each right-click so it reflects current options, ports, outlets and
	 * macros. syncMenuItems then copies button icons and enabled states, and updateMenuSelection
	 * marks the cursor, sync and zoom choices before the popup opens at the click point.
	 */
	@Override
	void onPopupClick(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();

		rebuildPopupMenu();
		syncMenuItems();
		updateMenuSelection((JComponent) popupMenu);

		showPopup(popupMenu, e.getComponent(), x, y);
	}

	/**
	 * A click on the Settings button also sends AUTO_SYNC to the listener; 1001 is
	 * ActionEvent.ACTION_PERFORMED.
	 */
	@Override
	public void onButtonClick(JButton button) {
		if (button.getActionCommand().equalsIgnoreCase("Settings")) {
			ActionEvent ae = new ActionEvent(button,
					1001, "AUTO_SYNC");
			listener.actionPerformed(ae);
		}
	}

	/**
	 * b stays null when the source is not a JButton, so MSCursor, PON, ChgPrt and Zoom have to
	 * come from a button. Whichever branch runs, or none, the event then goes to the listener if
	 * there is one.
	 */
	public void handleAction(ActionEvent e) {
		JButton b = null;
		if (e.getSource() instanceof JButton)
			b = (JButton) e.getSource();
		if (e.getActionCommand().equalsIgnoreCase("MSCursor")) {
			// Submenus open at the button's right edge in panel coordinates, so a button at x 40
			// with width 24 opens its menu at x 64.
			int x = b.getX() + b.getWidth();
			int y = b.getY();
			JPopupMenu popup = createCursorMenu().getPopupMenu();
			updateMenuSelection((JComponent) popup);
			showPopup(popup, this, x, y);
		} else if (e.getActionCommand().equalsIgnoreCase(cursorCommands[0])) {
			settings.setCursorMode(0);
			setCursorIcon(0);
		} else if (e.getActionCommand().equalsIgnoreCase(cursorCommands[1])) {
			settings.setCursorMode(1);
			setCursorIcon(1);
		} else if (e.getActionCommand().equalsIgnoreCase(cursorCommands[2])) {
			settings.setCursorMode(2);
			setCursorIcon(2);
		} else if (e.getActionCommand().equalsIgnoreCase("AdjMouse")) {
			// -1 tells setMouseSyncMode to toggle between automatic and manual.
			setMouseSyncMode(-1);
		} else if (e.getActionCommand().equalsIgnoreCase("AutomaticMS")) {
			setMouseSyncMode(1);
		} else if (e.getActionCommand().equalsIgnoreCase("ManualMS")) {
			setMouseSyncMode(2);
		} else if (e.getActionCommand().equalsIgnoreCase("AutomaticMac2")) {
			setMouseSyncMode(3);
		} else if (e.getActionCommand().equalsIgnoreCase("AS3.0")) {
			setMouseSyncMode(4);
		} else if (e.getActionCommand().equalsIgnoreCase("AIX")) {
			setMouseSyncMode(5);
		} else if (e.getActionCommand().equalsIgnoreCase("PON")) {
			int x = b.getX() + b.getWidth();
			int y = b.getY();
			JPopupMenu popup = createOutletMenu().getPopupMenu();
			showPopup(popup, this, x, y);
		} else if (e.getActionCommand().equalsIgnoreCase("ChgPrt")) {
			int x = b.getX() + b.getWidth();
			int y = b.getY();
			// Uses the components captured by the last rebuildPopupMenu; they are moved into this
			// popup.
			JPopupMenu popup = createPortMenuCopy();
			popup.show(this, x, y);
		} else if (e.getActionCommand().equalsIgnoreCase("rTV")) {
			AgentClient
					.getInstance()
					.sendScreenSize();
		} else if (e.getActionCommand().equalsIgnoreCase("TB_Next")) {
			// Steps one port forward from the active port index, through the PortMenu found by
			// monitorId.
			int id = DeviceClientManager.getActivePortIndex();
			PortMenu.getByIndex(
					this.monitorId).selectPortByOffset(id, 1);
		} else if (e.getActionCommand().equalsIgnoreCase("TB_Previous")) {
			int id = DeviceClientManager.getActivePortIndex();
			PortMenu.getByIndex(
					this.monitorId).selectPortByOffset(id, -1);
		} else if (e.getActionCommand().equalsIgnoreCase("TB_Array")) {
			// Array mode: scanning stops first, then the session and position bytes are combined
			// and handed to the client manager before the grid is laid out for all clients.
			DeviceClientManager
					.getInstance().setScanning(
							false);

			// getSessionInfo fills these 16- and 8-byte buffers in place.
			byte[] rId = new byte[16];
			byte[] pos = new byte[8];
			VideoWallController
					.getInstance().getSessionInfo(rId,
							pos);

			byte[] r1 = ByteUtil.concat(rId, VideoWallController.getInstance()
					.getPosition());

			byte[] r2 = aten.client.DevicePortLookup
					.encode(VideoWallController
							.getInstance());

			// r3 is r1 followed by r2 without its first four bytes. If r1 held 24 bytes and r2
			// held 10, r3 holds 30, with r2's bytes 4 to 9 at positions 24 to 29.
			byte[] r3 = new byte[r1.length + r2.length - 4];
			System.arraycopy(r1, 0, r3, 0, r1.length);
			System.arraycopy(r2, 4, r3, r1.length, r2.length - 4);

			// Both calls read r3 from a starting offset, 16 and 20.
			DeviceClientManager
					.getInstance()
					.applyRemotePosition(r3, 16);
			DeviceClientManager
					.getInstance().loadSettings(
							r3, 20);

			DeviceClientManager
					.getInstance().handleClosed(
							rId);

			DeviceClientManager
					.getInstance()
					.refreshClientStates();

			int monitorId = frame.getSession().getTargetId();
			((VideoWallController) VideoWallController.getInstance()).sendStatus(
					false, null, DeviceSession2.findById(monitorId));

			PanelManager.getInstance(0)
					.resetLabel();
			PanelManager.getInstance(0)
					.getGrid().setScrollMode(false);
			// The grid picks a layout for the current client count and then lays out again.
			PanelManager.getInstance(0)
					.getGrid().selectLayoutFor(
							DeviceClientManager
									.getInstance()
									.getClientCount());
			PanelManager.getInstance(0)
					.getGrid().relayout(true);
			CC2000Agent.frameManager
					.raiseMain(true);
			// Only failures while logging and switching the view mode are caught; they are printed
			// and shown in a dialog.
			try {
				CC2000Agent.log("starttvwall");
				if (PanelManager.getInstance(0)
						.isResized())
					DeviceClientManager
							.getInstance()
							.setViewMode(true);
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null, ByteUtil.formatException(ex));
			}
		} else if (e.getActionCommand().equalsIgnoreCase("TB_Scan")) {
			// Scanning starts from the active connection: its position is applied at offset 0
			// before scanning is turned on.
			ConnectionHandler ch = DeviceClientManager.getActiveHandle();
			DeviceClientManager
					.getInstance().applyRemotePosition(
							ch.getPosition(), 0);
			DeviceClientManager
					.getInstance().setScanning(true);
		} else if (e.getActionCommand().indexOf("OPERATE_") >= 0) {
			String strId = "";
			int data = -1;
			int id = 0;
			String s1 = "";

			if (e.getActionCommand().indexOf("OPERATE_ON") >= 0) {
				strId = e.getActionCommand().substring(
						"OPERATE_ON".length());
				data = 1;
				s1 = "ON";
			} else if (e.getActionCommand().indexOf("OPERATE_OF") >= 0) {
				strId = e.getActionCommand().substring(
						"OPERATE_OF".length());
				data = 0;
				s1 = "OFF";
			} else if (e.getActionCommand().indexOf("OPERATE_RT") >= 0) {
				strId = e.getActionCommand().substring(
						"OPERATE_RT".length());
				data = 2;
				s1 = "rebooted";
			}

			// data stays -1 for any other two-letter code, and then nothing happens. A suffix
			// other than A must be a decimal number, or parseInt throws NumberFormatException.
			if (data >= 0) {
				if (strId.equalsIgnoreCase("A"))
					id = 255;
				else
					id = Integer.parseInt(strId);
				String message = "Outlet(s) will be turned " + s1
						+ ".\nDo you want to continue?";

				final int sessionId = frame.getSession().getTargetId();

				// Nothing is sent unless the answer is Yes.
				if (DialogUtil.showConfirm(
						frame, message, "Warning", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, sessionId) == JOptionPane.YES_OPTION) {
					// The command carries the outlet list, the operation code and the outlet id,
					// 255 for all, and is processed as command 12.
					Command co = new Command();
					co.extra = outletInfo;
					co.value = data;
					co.arg3 = id;

					frame.getHandler().processCommand(
							12, co);
				}

			}

		} else if (e.getActionCommand().equalsIgnoreCase("Zoom")) {
			int x = b.getX() + b.getWidth();
			int y = b.getY();
			// The zoom choices depend on whether the frame is in full screen.
			JPopupMenu popup = applyLayout(frame.isFullscreen())
					.getPopupMenu();
			updateMenuSelection((JComponent) popup);
			showPopup(popup, this, x, y);
		}

		if (listener != null)
			listener.actionPerformed(e);
	}

	/**
	 * Adds one popup item per menu button, copying its label, icon and command, with the same
	 * option gates as updateOutletStates; nothing is added without option 100.
	 */
	private void addMenuItems(JPopupMenu menu) {
		if (frame.getHandler().isOptionSupported(100)) {
			int total = this.menuButtons.length;
			for (int i = 0; i < total; i++) {
				JMenuItem item = new JMenuItem(this.menuButtons[i].label,
						this.menuButtons[i].button.getIcon());
				item.setActionCommand(this.menuButtons[i].button
						.getActionCommand());
				item.addActionListener(this.menuListener);

				if ((i >= 0)
						&& (i < 4)
						&& (frame.getHandler().isOptionSupported(18)))
					menu.add(item);
				else if ((i == 4)
						&& (frame.getHandler().isOptionSupported(19)))
					menu.add(item);
				else if ((i == 5)
						&& (frame.getHandler().isOptionSupported(20)))
					menu.add(item);
				else if ((i == 6)
						&& (frame.getHandler().isOptionSupported(21)))
					menu.add(item);
				else if ((i == 7)
						&& (frame.getHandler().isOptionSupported(22)))
					menu.add(item);
			}
		}
	}

	/**
	 * PON and port entries appear only when their buttons are enabled and skip isButtonVisible.
	 * The macro entry needs listener to be a ApplicationFrame.
	 */
	void rebuildPopupMenu() {
		// Cleared first because onPopupClick calls this on every right-click, and entries would
		// otherwise pile up.
		popupMenu.removeAll();

		final int sessionId = frame.getSession().getTargetId();

		// Starts at 1 to skip the pin entry; every command from 1 on is compared directly, so each
		// of those entries needs one.
		for (int i = 1; i < this.toolButtons.length; i++) {
			if (this.toolButtons[i].command.equalsIgnoreCase("MSCursor")) {
				JMenu menu = createCursorMenu();
				menu.setText("Mouse Pointer");
				menu.setIcon(this.msCursorButton.getIcon());
				menu.setActionCommand(this.msCursorButton.getActionCommand());

				if (isButtonVisible(this.toolButtons[i]))
					popupMenu.add(menu);
			} else if (this.toolButtons[i].command.equalsIgnoreCase("AdjMouse")) {
				// A radio group, so only one sync mode item is selected at a time.
				ButtonGroup bGroup1 = new ButtonGroup();

				JMenu menu = new JMenu(Localizer.forSession(sessionId)
						.translate("Mouse Sync Mode"));
				menu.setIcon(this.adjMouseButton.getIcon());
				menu.setActionCommand(this.adjMouseButton.getActionCommand());

				JMenuItem item = new JRadioButtonMenuItem(
						Localizer.forSession(sessionId).translate("Automatic"),
						this.adjIcon1);
				item.setActionCommand(msSyncCommands[0]);
				item.addActionListener(this.menuListener);
				menu.add(item);
				bGroup1.add(item);

				item = new JRadioButtonMenuItem(Localizer.forSession(sessionId)
						.translate("Manual"), this.adjIcon2);
				item.setActionCommand(msSyncCommands[1]);
				item.addActionListener(this.menuListener);
				menu.add(item);
				bGroup1.add(item);

				item = new JRadioButtonMenuItem(Localizer.forSession(sessionId).translate(
						"Automatic For MAC 2"), this.adjIcon3);
				item.setActionCommand(msSyncCommands[2]);
				item.addActionListener(this.menuListener);
				menu.add(item);
				bGroup1.add(item);

				item = new JRadioButtonMenuItem("Redhat AS3.0",
						this.adjLinuxIcon);
				item.setActionCommand(msSyncCommands[3]);
				item.addActionListener(this.menuListener);
				menu.add(item);
				bGroup1.add(item);

				// The AIX choice exists only with option 26; without it, mode 5 has no item to
				// select.
				if (frame.getHandler().isOptionSupported(26))
				{
					item = new JRadioButtonMenuItem("IBM AIX",
							this.adjAixIcon);
					item.setActionCommand(msSyncCommands[4]);
					item.addActionListener(this.menuListener);
					menu.add(item);
					bGroup1.add(item);

				}

				if (isButtonVisible(this.toolButtons[i]))
					popupMenu.add(menu);
			} else if (this.toolButtons[i].command.equalsIgnoreCase("Zoom")) {
				JMenu menu = applyLayout(frame.isFullscreen());

				menu.setText("Zoom");
				menu.setIcon(this.toolButtons[i].button.getIcon());

				if (isButtonVisible(this.toolButtons[i]))
					popupMenu.add(menu);
			} else if (this.toolButtons[i].command.equalsIgnoreCase("PON")) {
				if (this.toolButtons[i].button.isEnabled()) {
					JMenu menu = createOutletMenu();

					if (menu != null) {
						menu.setText("PON");
						menu.setIcon(this.ponButton.getIcon());
						popupMenu.add(menu);
					}
				}
			} else if (this.toolButtons[i].command.equalsIgnoreCase("ChgPrt")) {
				if (this.toolButtons[i].button.isEnabled()) {
					// Gathers the port of every binding of every device session; the list is used
					// only when this session has no PortMenu yet.
					Vector d = DeviceClientManager
							.getInstance().getDeviceList();

					Vector list = new Vector();
					for (int j = 0; j < d.size(); j++) {
						DeviceSession2 ds = (DeviceSession2) d
								.elementAt(j);

						for (int k = 0; k < ds.getBindings()
								.size(); k++) {
							list.add(((PortBinding) ds
									.getBindings().elementAt(k))
									.getPort());
						}
					}
					Object ports = null;

					PortMenu pm = PortMenu.getByIndex(sessionId);
					if (pm == null) {
						pm = new PortMenu(list, sessionId);
					}

					JMenu menu = pm.buildMenu();
					menu.setIcon(this.portButton.getIcon());

					if (menu != null) {
						// The children are kept so the toolbar port button can show the same
						// entries through createPortMenuCopy.
						this.portMenu = menu;
						this.portMenuComponents = this.portMenu
								.getMenuComponents();
						this.portMenuFresh = true;
						this.portMenuIndex = i;
						this.portMenu.addActionListener(this.menuListener);
						popupMenu.add(this.portMenu);
					}
				}
			} else if (this.toolButtons[i].command
					.equalsIgnoreCase("PlayMacro")) {
				if ((this.listener != null)
						&& ((this.listener instanceof ApplicationFrame))) {
					JMenu menu = ((ApplicationFrame) this.listener)
							.createMacroMenu();

					// With no macros, the entry is a disabled plain item instead of an empty
					// submenu.
					if (menu.getMenuComponentCount() == 0) {
						JMenuItem mi = new JMenuItem(
								this.toolButtons[i].label,
								this.toolButtons[i].button.getIcon());
						mi.setEnabled(false);

						if (isButtonVisible(this.toolButtons[i]))
							popupMenu.add(mi);
					} else {
						menu.setIcon(this.toolButtons[i].button.getIcon());

						if (isButtonVisible(this.toolButtons[i]))
							popupMenu.add(menu);
					}

				}

			} else {
				JMenuItem item = new JMenuItem(this.toolButtons[i].label,
						this.toolButtons[i].button.getIcon());
				item.setActionCommand(this.toolButtons[i].button
						.getActionCommand());
				item.addActionListener(this.menuListener);

				if (isButtonVisible(this.toolButtons[i])) {
					popupMenu.add(item);
				}
				// Stops after Exit, so later entries never get a popup entry, and the
				// active-command check below is skipped for Exit.
				if (this.toolButtons[i].command.equalsIgnoreCase("Exit")) {
					break;
				}
			}

			// The port items follow the active command's entry, the same place refreshButtons puts
			// them on the toolbar.
			if (this.toolButtons[i].command
					.equalsIgnoreCase(this.activeCommand)) {
				addMenuItems(popupMenu);
			}
		}

		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).applyStyle(popupMenu);
	}

	/**
	 * Builds the cursor radio menu with no text; callers set the text or take its popup. Single is
	 * left out in view-only mode, so there mode 2 has no item to select.
	 */
	private JMenu createCursorMenu() {
		final int sessionId = frame.getSession().getTargetId();
		ButtonGroup bGroup = new ButtonGroup();
		JMenu menu = new JMenu();

		JMenuItem item = new JRadioButtonMenuItem(Localizer.forSession(sessionId)
				.translate("Dual"), this.cursorDualIcon);
		item.setActionCommand(cursorCommands[0]);
		item.addActionListener(this.menuListener);
		bGroup.add(item);
		menu.add(item);

		item = new JRadioButtonMenuItem(Localizer.forSession(sessionId)
				.translate("Crosshairs"), this.cursorCrossIcon);
		item.setActionCommand(cursorCommands[1]);
		item.addActionListener(this.menuListener);
		bGroup.add(item);
		menu.add(item);

		item = new JRadioButtonMenuItem(Localizer.forSession(sessionId)
				.translate("Single"), this.cursorSingleIcon);
		item.setActionCommand(cursorCommands[2]);
		item.addActionListener(this.menuListener);
		if (!(frame.isViewOnly())) {
			bGroup.add(item);
			menu.add(item);
		}
		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).applyStyle(menu);
		return menu;
	}

	/**
	 * A Swing component has one parent, so adding each captured item here removes it from the port
	 * submenu, and portMenuFresh turns false to record that. rebuildPopupMenu has to have captured
	 * the components first.
	 */
	private JPopupMenu createPortMenuCopy() {
		JPopupMenu pm = new JPopupMenu();

		Component[] cs = this.portMenuComponents;
		for (int i = 0; i < cs.length; i++) {
			pm.add(cs[i]);
		}
		this.portMenuFresh = false;
		return pm;
	}

	/**
	 * The percent items appear only outside full screen, while the 1:1 check box is always added;
	 * updateMenuSelection looks these commands up by name.
	 */
	JMenu applyLayout(boolean fullscreen) {
		JMenu menu = new JMenu("Zoom");
		menu.setIcon(this.zoomButton.getIcon());

		JMenuItem item = null;

		if (!fullscreen) {
			item = new JMenuItem("100%");
			item.setActionCommand("Zoom100");
			item.addActionListener(this.menuListener);
			menu.add(item);

			item = new JMenuItem("75%");
			item.setActionCommand("Zoom75");
			item.addActionListener(this.menuListener);
			menu.add(item);

			item = new JMenuItem("50%");
			item.setActionCommand("Zoom50");
			item.addActionListener(this.menuListener);
			menu.add(item);

			item = new JMenuItem("25%");
			item.setActionCommand("Zoom25");
			item.addActionListener(this.menuListener);
			menu.add(item);
		}

		item = new JCheckBoxMenuItem("1:1");
		item.setActionCommand("Zoomfix");
		item.addActionListener(this.menuListener);
		menu.add(item);

		ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).applyStyle(menu);
		return menu;
	}

	/**
	 * Modes other than 0 to 2 leave the icon unchanged, but the listener still gets SetLocalCursor
	 * with the mode passed as the event's modifiers value.
	 */
	public void setCursorIcon(int cursorType) {
		switch (cursorType) {
		case 0:
			msCursorButton.setIcon(this.cursorDualIcon);
			break;
		case 1:
			msCursorButton.setIcon(this.cursorCrossIcon);
			break;
		case 2:
			msCursorButton.setIcon(this.cursorSingleIcon);
		}

		if (listener != null) {
			ActionEvent e = new ActionEvent(this, 0, "SetLocalCursor",
					cursorType);
			listener.actionPerformed(e);
		}
	}

	/**
	 * Toggling sends 1, 3, 4 and 5 to 2 and sends 2 to 1, so mode 4 toggles to 2, while 0 and 10
	 * stay as they are. The resulting mode goes to the listener in the modifiers field before the
	 * button is updated.
	 */
	private void setMouseSyncMode(int mode) {
		if (mode < 0) {
			// toggle between automatic and manual
			switch (this.mouseSyncMode) {
			case 1:
			case 3:
			case 4:
			case 5:
				mouseSyncMode = 2;

				break;
			case 2:
				mouseSyncMode = 1;
			}
		} else
			mouseSyncMode = mode;

		if (listener != null) {
			ActionEvent e = new ActionEvent(this, 0, "SendMouseSyncMode",
					this.mouseSyncMode);

			listener.actionPerformed(e);
		}
		applyMouseSyncMode(this.mouseSyncMode);
	}

	public int getMouseSyncMode() {
		return mouseSyncMode;
	}

	public void setPendingSyncMode(int mode) {
		pendingSyncMode = mode;
	}

	/**
	 * Stores the mode even when no case matches; then the button keeps its icon and enabled state.
	 * Mode 0 disables the button and records 2 as pending for getRemoteMouseSyncMode. Mode 10
	 * shows the same icon but stays enabled.
	 */
	public void applyMouseSyncMode(int mode) {
		mouseSyncMode = mode;
		switch (mouseSyncMode) {
		case 0:
			adjMouseButton.setIcon(this.adjIcon0);
			adjMouseButton.setEnabled(false);
			pendingSyncMode = 2;
			break;
		case 1:
			adjMouseButton.setIcon(this.adjIcon1);
			adjMouseButton.setEnabled(true);
			break;
		case 2:
			adjMouseButton.setIcon(this.adjIcon2);
			adjMouseButton.setEnabled(true);
			break;
		case 3:
			adjMouseButton.setIcon(this.adjIcon3);
			adjMouseButton.setEnabled(true);
			break;
		case 4:
			adjMouseButton.setIcon(this.adjLinuxIcon);
			adjMouseButton.setEnabled(true);
			break;
		case 5:
			adjMouseButton.setIcon(this.adjAixIcon);
			adjMouseButton.setEnabled(true);
			break;
		case 10:
			adjMouseButton.setIcon(this.adjIcon0);
			adjMouseButton.setEnabled(true);
		}
	}

	/**
	 * Finds the popup entry with the button's command and copies its enabled state and icon; a
	 * button with no entry is skipped.
	 */
	private void syncMenuItem(JButton b) {
		JMenuItem item = findMenuItem(popupMenu, b.getActionCommand());
		if (item != null) {
			item.setEnabled(b.isEnabled());
			item.setIcon(b.getIcon());
		}
	}

	/**
	 * Called before each popup is shown so its entries match these toolbar buttons.
	 */
	private void syncMenuItems() {
		syncMenuItem(this.msCursorButton);
		syncMenuItem(this.adjMouseButton);
		syncMenuItem(this.vmediaButton);
		syncMenuItem(this.settingsButton);
		syncMenuItem(this.msCursorButton);
	}

	/**
	 * The cursor mode indexes cursorCommands directly, so it has to be 0 to 2, while sync modes
	 * outside 1 to 5 select nothing.
	 */
	private void updateMenuSelection(JComponent popup) {
		int cursorType = settings.getCursorMode();
		JMenuItem item = findMenuItem(popup, cursorCommands[cursorType]);
		if (item != null) {
			item.setSelected(true);
		}
		if ((this.mouseSyncMode >= 1)
				&& (this.mouseSyncMode <= msSyncCommands.length)) {
			item = findMenuItem(popup, msSyncCommands[(this.mouseSyncMode - 1)]);

			if (item != null) {
				item.setSelected(true);
			}
		}

		// All zoom items are cleared first so that only the saved percentage ends up selected; a
		// value other than 25, 50, 75 or 100 leaves none selected.
		JMenuItem zoom100Item = findMenuItem(popup, "Zoom100");
		if (zoom100Item != null)
			zoom100Item.setSelected(false);

		JMenuItem zoom75Item = findMenuItem(popup, "Zoom75");
		if (zoom75Item != null)
			zoom75Item.setSelected(false);

		JMenuItem zoom50Item = findMenuItem(popup, "Zoom50");
		if (zoom50Item != null)
			zoom50Item.setSelected(false);

		JMenuItem zoom25Item = findMenuItem(popup, "Zoom25");
		if (zoom25Item != null) {
			zoom25Item.setSelected(false);
		}
		JMenuItem fixItem = findMenuItem(popup, "Zoomfix");
		if (fixItem != null) {
			fixItem.setSelected(false);
		}
		switch (settings.getZoomPercent()) {
		case 25:
			if (zoom25Item != null)
				zoom25Item.setSelected(true);
			break;
		case 50:
			if (zoom50Item != null)
				zoom50Item.setSelected(true);
			break;
		case 75:
			if (zoom75Item != null)
				zoom75Item.setSelected(true);
			break;
		case 100:
			if (zoom100Item != null)
				zoom100Item.setSelected(true);
		}

		// The 1:1 item is separate from the percent items and can be selected along with one of
		// them.
		if ((settings.isZoomFixed()) && (fixItem != null)) {
			fixItem.setSelected(true);
		}

		// The grayscale entry is hidden while the device reports a nonzero grayState, and shown
		// when there is no device info.
		item = findMenuItem(popup, "Gray");
		if (item != null) {
			ClipboardData devInfo = frame.getDeviceInfo();
			if (devInfo != null) {
				if (devInfo.grayState != 0)
					item.setVisible(false);
				else
					item.setVisible(true);
			} else {
				item.setVisible(true);
			}
		}
	}

	/**
	 * The popup entry is updated only if it exists, but the button always is, so initButtons must
	 * have run.
	 */
	public void setSpeakerIcon(boolean mute) {
		ImageIcon icon;
		String label;
		if (mute) {
			icon = this.soundMuteIcon;
			label = "Speaker";
		} else {
			icon = this.soundOnIcon;
			label = "Speaker";
		}
		JMenuItem item = findMenuItem(popupMenu, "Sound");
		if (item != null)
			item.setIcon(icon);
		soundButton.setIcon(icon);
	}

	Rectangle osdRect;

	public DualFlag getDetailDialog() {
		return detailDialog;
	}

	/**
	 * 255 disables the button; 0 to 2 enable it with the matching line icon, so len 1 shows
	 * t_line1. Other values enable it and keep the icon. Before initButtons this does nothing.
	 */
	public void updateCat5Button(int len) {
		if (cat5Button != null) {
			cat5Button.setEnabled(true);
			if (len == 255)
				cat5Button.setEnabled(false);
			else if ((len >= 0) && (len < 3))
				cat5Button.setIcon(this.lineIcons[len]);
		}
	}

	/**
	 * Returns 0 when product setting 2017 is off or the cursor mode is not 2. Otherwise mode 0 is
	 * replaced by any pending mode, then mode 2 gives 1 and any other mode gives 2. For example,
	 * mode 0 with pending 2 gives 1, and mode 4 gives 2.
	 */
	public int getRemoteMouseSyncMode() {
		if (!ApplicationRegistry.forSession(
				frame.getSession().getTargetId())
				.getProductInfo().isSettingEnabled(2017)) {
			return 0;
		}

		if (ApplicationRegistry.forSession(
				frame.getSession().getTargetId()).getSettings()
				.getCursorMode() != 2) {
			return 0;
		}

		int mode = mouseSyncMode;

		if ((mode == 0) && (pendingSyncMode != -1)) {
			mode = pendingSyncMode;
		}

		if (mode != 2)
			return 2;

		return 1;
	}

	/**
	 * ci must not be null; a zero outlet count disables the PON button, and any other count
	 * enables it.
	 */
	void setOutletInfo(ChannelList ci) {
		this.outletInfo = ci;
		if (this.outletInfo.count == 0)
			this.ponButton.setEnabled(false);
		else
			this.ponButton.setEnabled(true);
	}

	/**
	 * Chooses items from bits of the outlet's state, tested in this order: 0x1 clear means no
	 * remote control, 0x20 means pending, 0x80 means on, and anything else means off. So 0x81 at
	 * index 2 gives OPERATE_OF2 and OPERATE_RT2, while 0xA1 shows only Pending.
	 */
	void addOutletItems(JMenu menu, int index) {
		if ((this.outletInfo.states[index] & 0x1) == 0) {
			JMenuItem mi = new JMenuItem("Can not be operated from remote.",
					null);
			menu.add(mi);
		} else if ((this.outletInfo.states[index] & 0x20) != 0) {
			JMenuItem mi = new JMenuItem("Pending", null);
			menu.add(mi);
		} else if ((this.outletInfo.states[index] & 0x80) != 0) {
			JMenuItem mi = new JMenuItem("On=>Off", null);
			mi.setActionCommand("OPERATE_OF" + index);
			mi.addActionListener(this.menuListener);
			menu.add(mi);

			mi = new JMenuItem("On=>Reboot", null);
			mi.setActionCommand("OPERATE_RT" + index);
			mi.addActionListener(this.menuListener);
			menu.add(mi);
		} else {
			JMenuItem mi = new JMenuItem("Off=>On", null);
			mi.setActionCommand("OPERATE_ON" + index);
			mi.addActionListener(this.menuListener);
			menu.add(mi);
		}
	}

	/**
	 * Returns null when no outlet info is set or the count is zero, and rebuildPopupMenu then adds
	 * no entry. The All submenu, whose A commands become id 255, is added only for two or more
	 * outlets.
	 */
	private JMenu createOutletMenu() {
		JMenu mainMenu = new JMenu();

		if (outletInfo == null)
			return null;

		int i = 0;
		for (i = 0; i < this.outletInfo.count; i++) {
			JMenu menu = new JMenu(this.outletInfo.names[i]);

			addOutletItems(menu, i);

			mainMenu.add(menu);
		}

		if (i > 1) {
			JMenu menu = new JMenu("All");
			mainMenu.add(menu);

			JMenuItem mi = new JMenuItem("On", null);
			mi.setActionCommand("OPERATE_ONA");
			mi.addActionListener(this.menuListener);
			menu.add(mi);

			mi = new JMenuItem("Off", null);
			mi.setActionCommand("OPERATE_OFA");
			mi.addActionListener(this.menuListener);
			menu.add(mi);

			mi = new JMenuItem("Reboot", null);
			mi.setActionCommand("OPERATE_RTA");
			mi.addActionListener(this.menuListener);
			menu.add(mi);
		}

		if (mainMenu.getMenuComponentCount() == 0)
			return null;

		return mainMenu;
	}

	/**
	 * Only disables; false leaves the button as it is.
	 */
	void setVmediaDisabled(boolean disabled) {
		if (disabled)
			this.vmediaButton.setEnabled(false);
	}

	/**
	 * Refreshes only when the flag changes, which shows the MULTIVIEW entry under option 1004.
	 */
	public void enableMultiView() {
		if (!(this.multiView)) {
			this.multiView = true;
			refreshAll();
		}
	}

	/**
	 * Refreshes only when the flag changes, which hides the MULTIVIEW entry under option 1004.
	 */
	public void disableMultiView() {
		if (this.multiView) {
			this.multiView = false;
			refreshAll();
		}
	}
}
