/*
 * Draws a translucent, draggable toolbar panel, 56 pixels high: a row of 16-pixel buttons sits
 * over two dark strips, and paint writes a message line and a status line into those strips.
 * Popup-menu items carry action commands of the form "command@buttonIndex". actionPerformed splits
 * these commands, handles toggles, submenus and radio choices itself, and passes the rest to
 * handleToolbarAction, which drives the per-device PanelManager grid. Dragging keeps the panel
 * inside its parent and highlights a top-centre or bottom-centre snap zone. Releasing the mouse
 * snaps the panel into that zone when it overlaps one. Hovering raises opacity to full, and
 * leaving starts a thread that fades it back to 0.5 after one second.
 */
package aten.component;

import aten.AppState;
import aten.CC2000Agent.CC2000Agent;
import aten.Macro.MacroRecord;
import aten.OSDToolBar.OSDButton;
import aten.utils.ImageButton;
import aten.utils.ImageLoader;

import com.jalvoro.javaclient.MacroManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Runnable is the fade step. mouseExited and showStatus(false) each start a new Thread on this
 * object, and mouseEntered or another showStatus interrupts it to cancel the fade.
 */
public class FloatingToolbar extends JPanel implements ActionListener, MouseListener,MouseMotionListener,Runnable
{
	private JLabel label = null;

	/**
	 * The press point inside the toolbar is subtracted while dragging, so the same spot of the
	 * panel stays under the cursor instead of the top-left corner jumping to it.
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	private Font labelFont = new Font("Arial", Font.PLAIN, 15);
	private FontMetrics fontMetrics = getFontMetrics(labelFont);
	private JPanel buttonPanel = null;
	/**
	 * dropHighlight is not a child of this panel. mouseDragged adds it to the parent on the first
	 * drag that reaches a snap zone, and highlightShown stops it from being added again.
	 */
	private JPanel dropHighlight = null;
	private boolean highlightShown = false;
	/**
	 * 0 means free, 1 means docked at the top zone and 2 means docked at the bottom zone. When
	 * docked, snapToEdge moves the panel to follow its zone, which matters after the parent is
	 * resized.
	 */
	private int snapState = 0;

	/**
	 * Each entry: label, command, image name (replaced by the loaded image).
	 */
	private Object[][] buttonDefs = new Object[][] {
			{ "Move to the previous page", "prePage", "tb_bk_on" },
			{ "Move to the next page", "nextPage", "tb_fw_on" },
			{ "Show more devices", "moreDev", "rtv_plus" },
			{ "Show less devices", "lessDev", "rtv_minus" },
			{ "Exit TV Mode", "Exit", "rtv_exit" },
			{ "Minimize", "min", "rtv_min" },
			{ " ", "none", "rtv_none" },
			{ " ", "none", "rtv_none" },
			{ " ", "none", "rtv_none" },
			{ " ", "none", "rtv_none" },
			{ " ", "none", "rtv_none" }
	};

	/**
	 * Indexed by button position, and createButtons applies entry i to button i, except for the
	 * AdjMouse and VMEDIA commands. Entries 6 to 10 are false, so the five blank "none" buttons
	 * start disabled.
	 */
	private boolean[] buttonEnabled = new boolean[] {
			true, true, true, 
			true, true, true,
			false, false, false,
			false, false, 
			true, true, true, true, true, 
			true, true, true, true,
			true, true, true, true, true, true, true};

	private static final boolean[] buttonDefaults = new boolean[] {
			true, false, false, 
			false, false, false,
			false, false, false, 
			false, false, 
			false, false, false, false, false,
			true, 
			false, false, false, false,
			false, 
			true, true, 
			false, false, 
			false
			};
	
	private ActionListener actionListener = null;
	
	/**
	 * Each row holds a menu label and a command token. The row index becomes zoomIndex and is
	 * embedded in the item command, for example "zoom_Zoom75_1@" followed by the button index.
	 */
	private String[][] zoomLevels = new String[][] {
			{"100%","Zoom100"},
			{"75%", "Zoom75"},
			{"50%", "Zoom50"},
			{"25%", "Zoom25"}
	};
	
	private int zoomIndex = 0;
	/**
	 * Recomputed by layoutButtons as 1 + 17 per button, which gives 188 for the eleven buttons
	 * defined above. The height stays 56 to cover the three strips.
	 */
	private int toolbarWidth = 100;
	private int toolbarHeight = 56;
	private JPanel bottomPanel = null;
	private JPanel middlePanel = null;
	private OSDButton[] buttons = null;
	/**
	 * Alpha from 0 to 1, applied to the panel backgrounds and to each button. At the starting
	 * value of 0.5, the constructor picks the bluish button-strip tint.
	 */
	private float opacity = 0.5f;
	/**
	 * statusText is drawn in the bottom strip. The middle strip shows message while showMessage is
	 * true and idleText otherwise.
	 */
	private String statusText = "Offline.";
	private String idleText = "";
	private String message = "";
	private boolean showMessage = false;
	private boolean hovered = false;
	private Thread fadeThread = null;
	private JPopupMenu popupMenu = null;
	private JMenu zoomMenu = null;
	/**
	 * The ...MenuIndex fields hold the button position of the matching command, recorded by
	 * buildPopupMenu. They stay 0 when no button in the popup range has that command.
	 */
	private int zoomMenuIndex = 0;
	
	private JMenu cursorMenu = null;
	private int cursorMenuIndex = 0;
	private Object[][] cursorDefs = new Object[][] {
			{ "Dual", "cursor1", "tb_ms_cursor1" },
			{ "Crosshairs", "cursor2", "tb_ms_cursor2" },
			{"Single", "cursor3", "tb_ms_cursor"}
	};
	/**
	 * Row 2 of cursorDefs, the single cursor, is the initial radio selection.
	 */
	private int cursorIndex = 2;
	
	private JMenu mouseMenu = null;
	private int mouseMenuIndex = 0;
	private Object[][] mouseDefs = new Object[][] {
		{ "Automatic", "AutomaticMS", "tb_ms_adj1" },
		{ "Manual", "ManualMS", "tb_ms_adj2" },
		{ "Automatic for Mac 2", "AutomaticMac2", "tb_ms_adj3" },
		{ "Redhat AS 3.0", "LinuxMS", "tb_ms_linux" }
	};
	private int mouseIndex = 0;
	
	private JMenu deviceMenu = null;
	private int deviceMenuIndex = 0;
	
	private JMenuItem playMacroItem = null;
	private int playMacroIndex = 0;
	
	private JMenuItem vmediaItem = null;
	private int vmediaIndex = 0;
	
	private int exitIndex = 0;
	
	private boolean zoomDisabled = false;
	/**
	 * These zones are recomputed on each mouse press and in snapToEdge from the parent size, so
	 * they follow parent resizes.
	 */
	private Rectangle topSnapBounds = null;
	private Rectangle bottomSnapBounds = null;
	private Container parentContainer = null;
	/**
	 * True only while the current press is a left-button press; mouseDragged and mouseReleased do
	 * nothing about position otherwise.
	 */
	private boolean dragEnabled = true;
	public static ImageButton imageButton = null;
	private static FloatingToolbar instance = null;
	private boolean dockChecked = false;
	private int dockIndex = 0;
	
	private boolean soundChecked = false;
	private int soundIndex = 0;
	
	
	private JMenuItem soundItem = null;
	
	private boolean autoScanChecked = false;
	
	/**
	 * Selects which MacroManager and PanelManager instance this toolbar talks to.
	 */
	private int deviceIndex = -1; 
	
	/**
	 * The buttons must exist before layoutButtons and buildPopupMenu run, because both index the
	 * buttons array. Positioning that needs a parent is deferred to the hierarchy listener.
	 */
	public FloatingToolbar(int id)
	{
		deviceIndex = id;
		setOpaque(false);
		setLayout(null);
		buttonPanel = new JPanel();
		buttonPanel.setLayout(null);
		// Same threshold rule as setOpacity. With opacity 0.5, the alpha is (int)(0.5 * 255) =
		// 127.
		if (opacity < 0.7f)
		{
			buttonPanel.setBackground(new Color(200, 200, 255, (int)(opacity * 255)));
		}
		else
		{
			buttonPanel.setBackground(new Color(255, 255, 255, (int)(opacity * 255)));
		}
		
		bottomPanel = new JPanel();
		bottomPanel.setBackground(new Color(0, 0, 0, (int)(opacity * 255)));
		middlePanel = new JPanel();
		middlePanel.setBackground(new Color(0, 0, 0, (int)(opacity * 255)));
		dropHighlight = new JPanel();
		dropHighlight.setOpaque(false);
		dropHighlight.setBorder(BorderFactory.createLineBorder(Color.white));
		dropHighlight.setVisible(false);

		

		add(buttonPanel);
		add(bottomPanel);
		add(middlePanel);
		

		createButtons();
		layoutButtons();
		buildPopupMenu(null);
		addMouseMotionListener(this);
		addMouseListener(this);
		
		// Once the panel is added somewhere, the listener calls attachToParent, which places and
		// snaps it for the first time.
		addHierarchyListener(new ParentHierarchyListener(this));
	}

	/**
	 * The argument is replaced by getParent(). The method returns early when there is no parent or
	 * when this parent is already attached, so the resize listener is added only once per parent.
	 */
	void attachToParent(Container parentContainer)
	{
		if (getParent() == null)
		{
			return;
		}
		if (getParent() == this.parentContainer)
		{
			return;
		}
		parentContainer = getParent();
		this.parentContainer = parentContainer;
		// Snapping on attach uses snapState, so a freshly built toolbar (state 0) docks only if it
		// already overlaps a snap zone.
		snapToEdge();
		parentContainer.addComponentListener(new ParentResizeListener(this));
	}
	
	private void createButtons() 
	{
		// A second call keeps the existing buttons. This also protects buttonDefs column 2, which
		// the first pass has already turned from a name into an Image.
		if (buttons != null) 
		{
			return;
		}
	

		dockChecked = false;
		buttons = new OSDButton[buttonDefs.length];

		for (int i = 0; i < buttonDefs.length; i++) {
			buttons[i] = new OSDButton(i);
			
			Image img = ImageLoader.loadImage(buttonDefs[i][2] + ".gif");
			// Writing the Image back lets later loadImage calls on the same entry reuse it instead
			// of reading the file again.
			buttonDefs[i][2] = img;
			buttons[i].setItem((String) buttonDefs[i][0], (String) buttonDefs[i][1],
					img);
			buttons[i].addActionListener(this);
			Object cmd = buttonDefs[i][1];
			if (cmd.equals("Dock"))
			{
				dockIndex = i;
			}
			// These two commands keep whatever enabled state OSDButton gives a new button; the
			// buttonEnabled flag is not applied to them.
			if (!cmd.equals("AdjMouse") && !cmd.equals("VMEDIA"))
			{
				buttons[i].setButtonEnabled(buttonEnabled[i]);
			}
		}
	}
	
	/**
	 * Only button positions 1 through length - 4 get menu entries, so with 11 buttons the loop
	 * covers 1 to 7, skipping the first button and the last three. Plain items get the command
	 * "command@index" so that a menu click reaches actionPerformed like a button press. Special
	 * commands get submenus, and their position is remembered.
	 */
	private void buildPopupMenu(JMenuItem parentItem) 
	{
		// Built once; mouseReleased later refreshes the device and macro entries in place instead
		// of rebuilding the menu.
		if (popupMenu != null)
		{
			return;
		}
		
		popupMenu = new JPopupMenu();
		for (int i = 1; i < buttons.length - 3; i++) 
		{
			String cmd = buttons[i].getCommand();
			if (cmd.equals("Zoom"))
			{				
				zoomMenu = createZoomMenu(i, zoomIndex);
				popupMenu.add(zoomMenu);
				zoomMenuIndex = i;
			}
			else if (cmd.equals("MSCursor"))
			{
				cursorMenu = createCursorMenu(i, cursorIndex);
				popupMenu.add(cursorMenu);
				cursorMenuIndex = i;
			}
			else if (cmd.equals("ChgPrt"))
			{
				deviceMenu = useDeviceMenu(i);
				popupMenu.add(deviceMenu);
				deviceMenuIndex = i;
			}
			else if (cmd.equals("PlayMacro"))
			{
				playMacroItem = createPlayMacroItem(i);
				popupMenu.add(playMacroItem);
				playMacroIndex = i;
			}
			else if (cmd.equals("AdjMouse"))
			{
				mouseMenu = createMouseMenu(i, mouseIndex);
				popupMenu.add(mouseMenu);
				mouseMenuIndex = i;
			}
			else
			{
				JMenuItem item = new JMenuItem(buttons[i].getLabel(), new ImageIcon(buttons[i].getImage()));
				item.setActionCommand(buttons[i].getCommand() + "@" + buttons[i].getIndex());
				item.addActionListener(this);
				popupMenu.add(item);
				if (cmd.equals("SOUND"))
				{
					soundIndex = i;
					soundItem = item;
				}
				else if (cmd.equals("VMEDIA"))
				{
					vmediaItem = item;
					vmediaIndex = i;

				}
				else if (cmd.equals("Exit"))
				{
					exitIndex = i;
				}
			}
		}
	}
	
	/**
	 * When the user has no macros, a disabled plain item with the button's label and icon takes
	 * the submenu's place. The result is also stored in playMacroItem.
	 */
	private JMenuItem createPlayMacroItem(int index)
	{
		playMacroItem = createMacroMenu(index);
		if (playMacroItem == null)
		{
			playMacroItem = new JMenuItem(buttons[index].getLabel(), new ImageIcon(buttons[index].getImage()));
			playMacroItem.setEnabled(false);
		}
		if (buttonEnabled[index] == false)
		{
			playMacroItem.setEnabled(false);
		}
		return playMacroItem;
	}
	
	/**
	 * Creates one item per user macro with the command "PlayMacroMenu_cmdI_<i>@<index>", and
	 * returns null when the list is empty. Example: the second macro under button 4 gets
	 * "PlayMacroMenu_cmdI_1@4". actionPerformed takes 4 as the index, then splits "cmdI_1" to play
	 * macro 1.
	 */
	private JMenu createMacroMenu(int index)
	{
		JMenu menu = new JMenu((String)buttonDefs[index][0]);
		menu.setIcon(new ImageIcon(buttons[index].getImage()));
		Vector rs = MacroManager.getDefaultInstance(deviceIndex).getUserMacros();
		int size = rs.size();
		for (int i = 0; i < size; i++) 
		{
			MacroRecord r = (MacroRecord) rs.get(i);
			JMenuItem mitem = new JMenuItem(r.getName());
			mitem.setActionCommand("PlayMacroMenu_cmdI_" + i + "@" + index);
			mitem.addActionListener(this);
			menu.add(mitem);
		}
		if (size > 0)
		{
			return menu;
		}
		return null;
	}
	
	/**
	 * A new ButtonGroup per menu keeps exactly one level selected. selectedIndex marks the current
	 * zoomIndex when the menu is built.
	 */
	private JMenu createZoomMenu(int index, int selectedIndex)
	{
		ButtonGroup group = new ButtonGroup();
		JMenu menu = new JMenu((String)buttonDefs[index][0]);
		menu.setIcon(new ImageIcon(buttons[index].getImage()));
		for (int i = 0; i < zoomLevels.length; i++)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(zoomLevels[i][0]);
			item.setActionCommand("zoom_" + zoomLevels[i][1] + "_" + i + "@" + index);
			item.addActionListener(this);
			if (i == selectedIndex)
			{
				item.setSelected(true);
			}
			menu.add(item);
			group.add(item);
		}
		return menu;
	}
	
	/**
	 * Icons come through loadImage, which caches them in mouseDefs.
	 */
	private JMenu createMouseMenu(int index, int selectedIndex)
	{
		ButtonGroup group = new ButtonGroup();
		JMenu menu = new JMenu((String)buttonDefs[index][0]);
		menu.setIcon(new ImageIcon(buttons[index].getImage()));
		for(int i=0; i<mouseDefs.length; i++)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem((String)mouseDefs[i][0], new ImageIcon(loadImage(mouseDefs[i], 2)));
			item.setActionCommand("mouse_" + mouseDefs[i][1] + "_" + i + "@" + index);
			item.addActionListener(this);
			if (i == selectedIndex)
			{
				item.setSelected(true);
			}
			menu.add(item);
			group.add(item);
		}
		// The menu is returned disabled.
		menu.setEnabled(false);
		return menu;
	}
	
	private JMenu createCursorMenu(int index, int selectedIndex)
	{
		ButtonGroup group = new ButtonGroup();
		JMenu menu = new JMenu((String)buttonDefs[index][0]);
		menu.setIcon(new ImageIcon(buttons[index].getImage()));
		for(int i=0; i<cursorDefs.length; i++)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem((String)cursorDefs[i][0], new ImageIcon(loadImage(cursorDefs[i], 2)));
			item.setActionCommand("cursor_" + cursorDefs[i][1] + "_" + i + "@" + index);
			item.addActionListener(this);
			if (i == selectedIndex)
			{
				item.setSelected(true);
			}
			menu.add(item);
			group.add(item);
		}
		return menu;
	}
	
	/**
	 * Shares the single AppState.deviceMenu, relabelling it and giving it this button's icon. When
	 * none exists, an empty "Devices" menu is used. A Swing component has one parent, so the
	 * ChgPrt action and mouseReleased move this menu between popups.
	 */
	private JMenu useDeviceMenu(int index){
		JMenu deviceMenu = AppState.deviceMenu;
		if(deviceMenu == null)
			return new JMenu("Devices");
		
		deviceMenu.setIcon(new ImageIcon(buttons[index].getImage()));
		deviceMenu.setText((String)buttonDefs[index][0]);
		
		return deviceMenu;
	}
	
	/**
	 * Buttons sit at y = 1 on a 17-pixel pitch starting at x = 1: button 0 at x 1, button 1 at x
	 * 18, and so on. Below the button strip, the middle strip covers y 17 to 35 and the bottom
	 * strip y 37 to 54. The line paint draws at y 36 falls in the gap between them.
	 */
	private void layoutButtons() 
	{
		buttonPanel.removeAll();
		int count = 0;
		int x = 1;
		
		for (int i = 0; i < buttonDefs.length; i++) 
		{
			
			count++;
			buttonPanel.add(buttons[i]);
			buttons[i].setBounds(x, 1, 16, 16);
			x += 17;
		}
		
		toolbarWidth = x;
		buttonPanel.setBounds(0, 1, toolbarWidth, 16);
		middlePanel.setBounds(0, 17, toolbarWidth, 19);
		bottomPanel.setBounds(0, 37, toolbarWidth, 18);
		
		dropHighlight.setSize(toolbarWidth, toolbarHeight);
		setSize(toolbarWidth, toolbarHeight);
		validate();
		
		// Clamping and snapping read the parent's size, so without a parent they wait for
		// attachToParent.
		if (getParent() == null)
		{
			return;
		}
		keepOnScreen();
		snapToEdge();
		if (!isVisible())
		{
		}
	}
	
	/**
	 * Cancels any running fade and shows the panel at full opacity. With show false, the message
	 * is stored but paint shows idleText instead, and a new fade returns the panel to 0.5 after a
	 * second.
	 */
	public void showStatus(boolean show, String message)
	{
		this.showMessage = show;
		this.message = message;
		if (fadeThread != null && fadeThread.isAlive())
		{
			fadeThread.interrupt();
		}
		setOpacity(1.0f);
		if (!show)
		{
			fadeThread = new Thread(this);
			fadeThread.start();
		}
	}
	
	/**
	 * The right and bottom edges are clamped first and the left and top edges last, so a parent
	 * smaller than the toolbar pins it at 0. Example: parent width 150, toolbar 188, x 20 becomes
	 * 150 - 188 = -38, then 0.
	 */
	private Point clampToParent(int x, int y) 
	{
		int parentW = getParent().getWidth();
		int parentH = getParent().getHeight();
	
		if (x + toolbarWidth > parentW) 
		{
			x = parentW - toolbarWidth;
		}
	
		if (y + toolbarHeight > parentH) 
		{
			y = parentH - toolbarHeight;
		}
		
		if (x < 0) x = 0;
		if (y < 0) y = 0;
	
		return new Point(x, y);
	}
	
	final void keepOnScreen()
	{
		Point p = clampToParent(getX(), getY());
		setLocation(p);
	}
	
	/**
	 * Both zones are the toolbar's size, centred horizontally, at the top and bottom of the
	 * parent. For an 800x600 parent and a 188x56 toolbar: px = 306 and py2 = 544. A free panel
	 * docks only if it overlaps a zone; a docked panel is moved back onto its zone.
	 */
	final void snapToEdge() {
		
		int px = (getParent().getWidth() - toolbarWidth) / 2;
		int py2 = getParent().getHeight() - toolbarHeight;
		topSnapBounds = new Rectangle(px, 0, toolbarWidth, toolbarHeight);
		bottomSnapBounds = new Rectangle(px, py2, toolbarWidth, toolbarHeight);
		
		if (snapState == 0) {
			if (getBounds().intersects(topSnapBounds)) {
				setLocation(px, 0);
				snapState = 1;
			} else if (getBounds().intersects(bottomSnapBounds)) {
				setLocation(px, py2);
				snapState = 2;
			}
		} else if (snapState == 1) {
			setLocation(topSnapBounds.getLocation());
		} else if (snapState == 2) {
			setLocation(bottomSnapBounds.getLocation());
		}
	}
	
	private boolean isZoomDisabled()
	{
		// A false enable flag for the zoom button wins over the zoomDisabled field.
		if (buttonEnabled[zoomMenuIndex] == false)
		{
			return true;
		}
		return zoomDisabled;
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
	}
	
	/**
	 * The listener is registered on this panel, so the source's position plus the cursor position
	 * minus the press offset is the new location in parent coordinates. The snap zones come from
	 * mousePressed. This method only shows the highlight; the actual snap happens on release.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		if (!dragEnabled) return;
		int componentX = ((Component) e.getSource()).getX();
		int componentY = ((Component) e.getSource()).getY();
		int mouseX2 = e.getX();
		int mouseY2 = e.getY();
		
		Point p = clampToParent(mouseX2 - dragOffsetX + componentX, mouseY2 
			- dragOffsetY + componentY);
		
		setLocation(p);
		
		Point snapPoint = null;
		if (getBounds().intersects(topSnapBounds)) 
		{
			snapPoint = topSnapBounds.getLocation();
		} 
		else if (getBounds().intersects(bottomSnapBounds))
		{
			snapPoint = bottomSnapBounds.getLocation();
		}
		
		if (snapPoint != null) 
		{
			if (!highlightShown) {
				highlightShown = true;
				// The Integer constraint puts the outline in the modal layer when the parent is a
				// JLayeredPane, so it draws above the other content.
				getParent().add(dropHighlight, JLayeredPane.MODAL_LAYER);
			}
			dropHighlight.setLocation(snapPoint);
			dropHighlight.setVisible(true);
		} 
		else 
		{
			dropHighlight.setVisible(false);
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
	}
	
	/**
	 * Snap zones are recomputed here so that a drag uses the parent's current size. Only a
	 * left-button press enables dragging and shows the move cursor.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		dragOffsetX = e.getX();
		dragOffsetY = e.getY();

		int px = (getParent().getWidth() - toolbarWidth) / 2;
		int py2 = getParent().getHeight() - toolbarHeight;

		topSnapBounds = new Rectangle(px, 0, toolbarWidth, toolbarHeight);
		bottomSnapBounds = new Rectangle(px, py2, toolbarWidth, toolbarHeight);
		
		dragEnabled = (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK;
		if (dragEnabled)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		dropHighlight.setVisible(false);
		if (dragEnabled)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			// Resetting to free makes snapToEdge judge the new position: overlapping a zone docks
			// there, otherwise the panel stays where it was dropped and stays undocked.
			snapState = 0;
			snapToEdge();
		}
		
		if (e.isPopupTrigger())
		{
			// The menu is at position index - 1 because buildPopupMenu started at button 1.
			// Re-inserting returns the shared device menu after the ChgPrt action has moved it
			// into its own popup.
			if (deviceMenu != null)
			{
				popupMenu.remove(deviceMenu);
				popupMenu.insert(deviceMenu, deviceMenuIndex -1);
			}
			
			if (playMacroItem != null)
			{
				popupMenu.remove(playMacroItem);
				// Rebuilt on each opening so the submenu lists the macros that exist now.
				playMacroItem = createPlayMacroItem(playMacroIndex);
				popupMenu.insert(playMacroItem, playMacroIndex -1);
			}
			
			if (zoomMenu != null)
			{
				zoomMenu.setEnabled(!isZoomDisabled());
			}
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	@Override
	public void mouseEntered(MouseEvent e) 
	{
		hovered = true;
		// Interrupting during the one-second sleep ends the fade without lowering opacity.
		if (this.fadeThread != null && this.fadeThread.isAlive())
		{
			this.fadeThread.interrupt();
		}
		setOpacity(1.0f);
	}
	
	@Override
	public void mouseExited(MouseEvent e) 
	{
		hovered = false;
		if (this.fadeThread != null && this.fadeThread.isAlive())
		{
			this.fadeThread.interrupt();
		}
		// Each exit starts a fresh thread, since a Thread cannot be restarted.
		fadeThread = new Thread(this);
		fadeThread.start();
	}
	
	/**
	 * Returns early when the value is unchanged, which skips the log and the repaint. Crossing 0.7
	 * switches the button strip between the bluish and the white tint.
	 */
	public void setOpacity(float paramFloat) {
		if (this.opacity == paramFloat) {
			return;
		}
		this.opacity = paramFloat;
		for (int i = 0; i < this.buttons.length; i++) {
			this.buttons[i].setAlpha(paramFloat);
		}
		CC2000Agent.log("OPQ: "+this.opacity);
		if (this.opacity < 0.7f) {
			this.buttonPanel.setBackground(new Color(200, 200, 255, (int)(255.0F * this.opacity)));
		} else {
			this.buttonPanel.setBackground(new Color(255, 255, 255, (int)(255.0F * this.opacity)));
		}
		this.bottomPanel.setBackground(new Color(0, 0, 0, (int)(255.0F * this.opacity)));
		this.middlePanel.setBackground(new Color(0, 0, 0, (int)(255.0F * this.opacity)));
		
		repaint();
	}
	
	/**
	 * The border and the separator at y 36 are fully opaque white. The yellow text fades with
	 * opacity: the status line is drawn at baseline 52 in the bottom strip and the message or idle
	 * line at baseline 32 in the middle strip.
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setFont(this.labelFont);
		g2.setColor(new Color(255, 255, 255, 255));
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.drawLine(0, 36, getWidth() - 1, 36);
		g2.setColor(new Color(255, 255, 0, (int)(255.0F * this.opacity)));
		g2.drawString(this.statusText, 1, 52);
		
		if (this.showMessage)
			g2.drawString(this.message, 1, 32);
		else
			g2.drawString(this.idleText, 1, 32);
	}
	
	/**
	 * Switches a button between its on and off label and image.
	 * @return button label
	 */
	private String refreshButton(int buttonId, boolean on)
	{
		// An out-of-range or null button returns the current message, so a caller's "message =
		// refreshButton(...)" leaves it unchanged. When on, the label and image come from entry
		// columns 3 and 4; when off, from columns 0 and 2. loadImage caches the image in the
		// entry.
		if (buttonId >= buttons.length)
		{
			return message;
		}
		OSDButton currBtn = buttons[buttonId];
		if (currBtn == null)
		{
			return message;
		}
		
		if (on)
		{
			currBtn.setImage((String) buttonDefs[buttonId][3],
					loadImage(buttonDefs[buttonId], 4));
		}
		else
		{
			currBtn.setImage((String) buttonDefs[buttonId][0],
					loadImage(buttonDefs[buttonId], 2));
		}
		
		return currBtn.getLabel();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// For ACTION_PERFORMED events, the command must be "command@index". The part after '@'
		// becomes the button index and the part before it the command. For any other event ID, the
		// ID itself is used as the index.
		int ec = e.getID();
		String ac = e.getActionCommand();
		int index = ec;
		if (ec == ActionEvent.ACTION_PERFORMED)
		{
			String[] strs = ac.split("@");
			if (strs.length < 2)
			{
				CC2000Agent.log("Menu commnad error: "+ac);
				return;
			}
			// A non-numeric suffix makes parseInt throw NumberFormatException. The number must
			// also be a valid button position for the lookup below.
			index = Integer.parseInt(strs[1]);
			ac = strs[0];
			CC2000Agent.log("Menu commnad:" + ac);
		}
		OSDButton button = buttons[index];
		if (ac.equals("Dock"))
		{
			// A label equal to the default label means the toggle is currently off, so the press
			// turns it on. A different label means it is on, so the press turns it off.
			if (button.getLabel().equals(buttonDefs[index][0]))
			{
				dockChecked = true;
			}
			else
			{
				dockChecked = false;
			}
			message = refreshButton(index, dockChecked);
			this.repaint();
		}
		else if (ac.equals("SOUND"))
		{
			if (button.getLabel().equals(buttonDefs[index][0]))
			{
				soundChecked = true;
			}
			else
			{
				soundChecked = false;
			}
			message = refreshButton(index, soundChecked);

			// Keeps the popup item's icon in step with the toggled button image.
			soundItem.setIcon(new ImageIcon(buttons[soundIndex].getImage()));
		}
		else if(ac.equals("autoScan")){
			
			if (button.getLabel().equals(buttonDefs[index][0]))
			{
				autoScanChecked = true;
			}
			else
			{
				autoScanChecked = false;
			}
			message = refreshButton(index, autoScanChecked);
			
		}
		else if (ac.equals("ChgPrt"))
		{
			// The shared device menu is taken out of the main popup, because a component has only
			// one parent, and shown to the right of its button. mouseReleased puts it back before
			// the context menu opens.
			int x = buttons[deviceMenuIndex].getX() + buttons[deviceMenuIndex].getWidth();
			int y = buttons[deviceMenuIndex].getY(); 
		
			JPopupMenu popup = new JPopupMenu();
			popupMenu.remove(deviceMenu);
			popup.add(deviceMenu);
			popup.show(this, x, y);
		}
		else if (ac.equals("Zoom"))
		{
			if (isZoomDisabled())
			{
				return;
			}
			int x = buttons[zoomMenuIndex].getX() + buttons[zoomMenuIndex].getWidth();
			int y = buttons[zoomMenuIndex].getY(); 
		
			// A fresh menu marked with the current zoomIndex is built on each press. Its selection
			// comes back through the "zoom_" branch.
			createZoomMenu(zoomMenuIndex, zoomIndex).getPopupMenu().show(this, x, y);
			return;
		}
		else if (ac.equals("MSCursor"))
		{
			int x = buttons[cursorMenuIndex].getX() + buttons[cursorMenuIndex].getWidth();
			int y = buttons[cursorMenuIndex].getY(); 
		
			createCursorMenu(cursorMenuIndex, cursorIndex).getPopupMenu().show(this, x, y);
			return;
		}
		else if (ac.equals("PlayMacro"))
		{
			int x = buttons[playMacroIndex].getX() + buttons[playMacroIndex].getWidth();
			int y = buttons[playMacroIndex].getY(); 
		
			// With no user macros, nothing is shown.
			JMenu macroMenu = createMacroMenu(playMacroIndex);
			if (macroMenu != null)
			{
				macroMenu.getPopupMenu().show(this, x, y);
			}
			return;
		}
		else if (ac.startsWith("PlayMacroMenu_"))
		{
			String msg = ac.substring("PlayMacroMenu_".length());
			String[] strs = msg.split("_");
			if (strs.length < 2)
			{
				CC2000Agent.log("PlayMacroMenu_ sub cmd error:"+msg);
				return;
			}
			
			CC2000Agent.log(strs[0]);
			int id = Integer.parseInt(strs[1]);
			MacroManager.getDefaultInstance(deviceIndex).playMacro(this, 100, id);
			return;
		}
		else if (ac.startsWith("zoom_"))
		{
			// substring(5) strips "zoom_". Example: "zoom_Zoom50_2@5" reaches here as
			// "zoom_Zoom50_2", splits into "Zoom50" and "2", and calls setZoomLevel(2).
			String msg = ac.substring(5);
			String[] strs = msg.split("_");
			if (strs.length < 2)
			{
				CC2000Agent.log("zoom_ sub cmd error:"+msg);
				return;
			}
			
			ac = strs[0];
			CC2000Agent.log(ac);
			int index2 = Integer.parseInt(strs[1]);
			setZoomLevel(index2);
		}
		else if (ac.startsWith("cursor_"))
		{
			String msg = ac.substring(7);
			String[] strs = msg.split("_");
			if (strs.length < 2)
			{
				CC2000Agent.log("cursor_ sub cmd error:"+msg);
				return;
			}
			
			ac = strs[0];
			CC2000Agent.log(ac);
			int index2 = Integer.parseInt(strs[1]);
			setCursorMode(index2);
		}
		else if (ac.startsWith("mouse_"))
		{
			String msg = ac.substring(6);
			String[] strs = msg.split("_");
			if (strs.length < 2)
			{
				CC2000Agent.log("mouse_ sub cmd error:"+msg);
				return;
			}
			
			ac = strs[0];
			CC2000Agent.log(ac);
			int index2 = Integer.parseInt(strs[1]);
			setMouseMode(index2);
			
		}
		else if (ac.equals("AdjMouse"))
		{
			// The button toggles only between Automatic (0) and Manual (1); any other mode, for
			// example 3, goes to Manual.
			if (mouseIndex == 1)
			{
				mouseIndex = 0;
			}
			else
			{
				mouseIndex = 1;
			}
			setMouseMode(mouseIndex);
		}
		
		
		
		// Every branch without a return reaches here. The radio branches have reduced ac to a bare
		// token such as "Zoom50", which the dispatcher matches to nothing.
		handleToolbarAction(e, ac);
	}
	
	/**
	 * Handles the six commands of buttons 0 to 5; "none" and any other command fall through with
	 * no effect.
	 */
	private void handleToolbarAction(ActionEvent e, String ec)
	{
		if (ec.equals("prePage")){
			PanelManager.getInstance(deviceIndex).getGrid().scrollBy(-1);
			
		} else if (ec.equals("nextPage")){
			PanelManager.getInstance(deviceIndex).getGrid().scrollBy(1);
			
		} else if (ec.equals("moreDev")){
			PanelManager.getInstance(deviceIndex).getGrid().shiftLayout(1);
			
		} else if (ec.equals("lessDev")){
			PanelManager.getInstance(deviceIndex).getGrid().shiftLayout(-1);
			
		} else if (ec.equals("Exit")){
			PanelManager.getInstance(deviceIndex).getGrid().connectAll();
			
		} else if (ec.equals("min")){
			// Iconifies the shared realTvFrame rather than this panel's own window.
			CC2000Agent.frameManager.realTvFrame.setExtendedState(Frame.ICONIFIED);
			
		} 
	}
	
	public void setZoomLevel(int level)
	{
		// Out-of-range levels are ignored. Menu item positions match zoomLevels rows, so the level
		// selects its radio item directly.
		if (level < 0 || level >= zoomLevels.length)
		{
			return;
		}
		
		zoomIndex = level;
		((JRadioButtonMenuItem)zoomMenu.getItem(zoomIndex)).setSelected(true);
	}
	
	/**
	 * Updates the radio selection, the submenu icon and the button image together, all taken from
	 * the chosen cursorDefs row.
	 */
	public void setCursorMode(int index)
	{
		if (index < 0 || index >= cursorDefs.length)
		{
			return;
		}
		
		cursorIndex = index;
		((JRadioButtonMenuItem)cursorMenu.getItem(cursorIndex)).setSelected(true);
		cursorMenu.setIcon(new ImageIcon(loadImage(cursorDefs[cursorIndex], 2)));
		buttons[cursorMenuIndex].setImage(null, loadImage(cursorDefs[cursorIndex], 2));
	}
	
	private void setMouseMode(int index)
	{
		if (index < 0 || index >= mouseDefs.length)
		{
			return;
		}
		
		mouseIndex = index;
		((JRadioButtonMenuItem)mouseMenu.getItem(mouseIndex)).setSelected(true);
		mouseMenu.setIcon(new ImageIcon(loadImage(mouseDefs[mouseIndex],2)));
		// The button image shows the Manual row only for index 1; every other mode shows the
		// Automatic image from row 0. For example, index 3 gives the Redhat menu icon but the
		// Automatic button image.
		int disp = 0;
		if (index == 1)
		{
			disp = 1;
		}
		buttons[mouseMenuIndex].setImage(null, loadImage(mouseDefs[disp], 2));
	}

	public void run() 
	{
		try 
		{
			// An interrupt during this sleep lands in the empty InterruptedException handler,
			// leaving opacity as it was. This is how hovering or a new status cancels the fade.
			Thread.sleep(1000L);
			CC2000Agent.log("out");
			setOpacity(0.5f);
			
			
			// The method stops here unless button 0 still shows its default label. Otherwise it
			// re-applies the current snap state.
			if (!buttons[0].getLabel().equals(buttonDefs[0][0]))
			{
				return;
			}
			
			snapToEdge();
			if (getBounds().intersects(topSnapBounds)) 
			{
			}
			else if (getBounds().intersects(bottomSnapBounds))
			{
				
			}
			
			
			
		} catch (InterruptedException paramInterruptedException) {
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the image stored in the entry; if only its name is stored, loads it and writes it back.
	 * @param object
	 * @param index start from 0
	 * @return image
	 */
	private Image loadImage(Object[] object, int index)
	{
		Image img = null;
		Object obj = object[index];
		if (obj instanceof Image)
		{
			img = (Image)obj;
		}
		else
		{
			// Any non-Image value is turned into a file name by appending ".gif".
			img = ImageLoader.loadImage(object[index] + ".gif");
			object[index] = img;
			CC2000Agent.log("write back");
		}
		return img;
	}
}
