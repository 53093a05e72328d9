/*
 * Runs the macro window: one JTable that shows a hotkey list (listType 1), a user macro list (0)
 * or a system macro list (2) by swapping its model and column set, and lets the user record, edit,
 * reorder, play, import and export macros. The editing commands share one set of state:
 * selectedMacro and selectedKeys say which record and which vector are being changed, savedKeys
 * holds the copy that the Cancel paths put back, and mode says whether keys are being captured.
 * Changes go out as MacroStep requests through DeviceClientManager, and lists are refilled from
 * the step that sendCommand gets back through applyMacroRequest. The widgets are laid out by
 * initComponents, but they only reach the screen through the separate dialog field, which
 * setVisible builds on first use before calling addComponents.
 */
package aten.Macro;

import aten.AppState;
import aten.ConnectionHandler;
import aten.VideoWallController;
import aten.utils.Data.WindowState;

import com.jalvoro.javaclient.KeyEventRecord;
import com.jalvoro.javaclient.Localizer;
import com.jalvoro.javaclient.MacroManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Extends JDialog, but its own window is never used for display: setVisible and isVisible are
 * overridden to act on the inner dialog field, and the class listens for table model events.
 */
public class MacroModFrame extends JDialog implements TableModelListener {

	/**
	 * The three lists come from MacroManager at construction: macros holds the user macros,
	 * currentMacros the hotkeys and serverMacros the imported (system) macros.
	 */
	MacroManager macroManager;
	Vector macros;
	Vector currentMacros;
	Vector serverMacros;
	/**
	 * List that table rows are resolved against for record, edit, delete, play and setRowMode.
	 * ConfigMacro and ConfigServer set it, but ConfigHotkey leaves it as it was.
	 */
	Vector activeList = null;
	/**
	 * Set by Record, SetHK, EditList, setRowMode and startKeyRecording; the Save and Cancel
	 * branches read it without a null check, so one of those must run first.
	 */
	MacroRecord selectedMacro;
	/**
	 * Either the keys vector or the data vector of selectedMacro, depending on the command that
	 * set it; recordKey appends to it and moveSelected reorders it.
	 */
	Vector selectedKeys;

	/**
	 * Copy of selectedKeys taken just before it is cleared or edited; each Cancel path writes it
	 * back into selectedMacro.
	 */
	Vector savedKeys;
	/**
	 * Values this class sets are 0 (idle), 1 (capturing events), 2 (during playMacro) and 3
	 * (capturing a new hotkey); ConfigMacro and ConfigServer cancel first when it is 1 or 3.
	 */
	int mode = 0;

	/**
	 * Starts at 1, matching the preselected hotkey radio button and the columns 1 to 3 that
	 * initComponents shows.
	 */
	int listType = 1;

	int selectionState = 0;
	/**
	 * Time of the last recorded event, or of the start or resume of recording; each recorded delay
	 * is measured from it.
	 */
	long recordStartTime;

	/**
	 * Counters for generated names, lazily set to the list size on first use and never lowered, so
	 * names keep rising after deletions.
	 */
	int nextMacroIndex = -1;
	int nextServerIndex = -1;

	public LinkedList pendingQueue = new LinkedList();

	public JPopupMenu playMenu = new JPopupMenu();
	MacroToolBar recorderWindow;
	public int displayFlags = 0;

	int firstKeyIndex = 0;
	int lastKeyIndex = 0;
	int keyIndex = 0;

	/**
	 * macroTable switches between these two models: tableModel for the macro lists and
	 * keyTableModel while one macro's events are edited.
	 */
	protected MacroTableModel tableModel;
	protected KeyTableModel keyTableModel;
	JTable macroTable = new JTable();
	JScrollPane tableScrollPane = new JScrollPane(macroTable);

	JFrame frame = new JFrame();;
	JButton playButton = new JButton("Play");
	JButton playOptionsButton = new JButton(">");
	JButton insertButton = new JButton("Insert");
	JButton removeButton = new JButton("Remove");
	JButton recordButton = new JButton("Record");
	JButton addButton = new JButton("Add");
	JButton deleteButton = new JButton("Delete");
	JButton resetButton = new JButton("Reset");
	JButton editButton = new JButton("Edit");
	JButton setHotkeyButton = new JButton("Set Hotkey");
	JButton importButton = new JButton("Import");
	JButton exportButton = new JButton("Export");
	JButton searchButton = new JButton("Search");
	JButton saveButton = new JButton("Save");
	JButton cancelButton = new JButton("Cancel");
	JButton moveUpButton = new JButton("Move Up");
	JButton moveDownButton = new JButton("Move Down");
	JButton hideWindowButton = new JButton("Hide Window");
	JButton continueButton = new JButton("Continue");
	JButton exitButton = new JButton("Exit");
	JButton pauseButton = new JButton("Pause");
	JButton clearButton = new JButton("Clear");
	JButton stopButton = new JButton("Stop");

	JLabel statusLabel = new JLabel("");

	JLabel searchLabel = new JLabel("Search: ");
	JRadioButton byNameRadio = new JRadioButton("By Name ", true);
	JRadioButton byKeyRadio = new JRadioButton("By Key ", false);
	JRadioButton userMacrosRadio = new JRadioButton("User Macros", false);
	JRadioButton hotkeysRadio = new JRadioButton("Hotkeys", true);
	JRadioButton systemMacrosRadio = new JRadioButton("System Macros", false);
	JTextField searchField = new JTextField();
	JScrollPane scrollPane = new JScrollPane();
	ActionListener recorderListener;
	ActionListener commandListener;
	public KeyListener keyListener;
	public KeyListener tableKeyListener;
	boolean enabled = true;
	/**
	 * Static, so every instance shares it; index i says whether model column i is shown, and
	 * setColumnRange and setDefaultColumns overwrite every entry before applyColumns reads it.
	 */
	static boolean[] visibleColumns = { true, true, true, true, true, true };
	boolean modified = false;
	JPanel contentPanel = null;
	JDialog dialog = null;
	/**
	 * Frame the current dialog was built for; showDialogForFrame compares it with the current root
	 * frame to see whether the dialog must be rebuilt.
	 */
	Frame ownerFrame = null;

	/**
	 * Remembered on hide so the next show reuses it; computed only once, when the dialog is first
	 * built.
	 */
	Point dialogLocation = null;
	/**
	 * 0 when recording went into a macro that addMacro just created, 2 when it went into the row
	 * that was already selected.
	 */
	byte recordMode = 0;

	/**
	 * Console index; getInstance always creates instances with 0.
	 */
	private int ownerId = (-1);
	/**
	 * Registry searched by getInstance; entries are added and never removed here.
	 */
	private static Vector instances = new Vector();
	/**
	 * Names of macros from the last applyMacroRequest call that were rejected, or, for a system
	 * list append, every received name; cleared at the start of each call.
	 */
	Vector conflictNames = new Vector();

	// visibility to restore when the dialog is shown again
	private boolean wasVisible = false;
	/**
	 * Nonzero only between startKeyRecording and resetKeyBuffer; while it is zero, appendKeyBytes
	 * ignores input and storeKeyBuffer stores nothing.
	 */
	private int recordingKeys = 0;
	private int keyBufferLength = 0;
	/**
	 * Fixed 256-byte buffer for raw key bytes captured by appendKeyBytes; keyBufferLength counts
	 * the bytes in use.
	 */
	private byte[] keyBuffer = new byte[256];

	/**
	 * Ignores its argument and always looks up or creates the instance for index 0. Synchronized
	 * so two callers can't each create an instance for the same index.
	 */
	public static synchronized MacroModFrame getInstance(int ownerId) {
		// only the instance of the first console is used
		int index = 0;

		int deviceCount = aten.CC2000Agent.DeviceClientManager.getDeviceCount();

		// With a device count of 0 the test 0 <= -1 fails and null is returned, so callers must be
		// ready for null.
		if (index <= (deviceCount - 1)) {
			MacroModFrame instance = null;
			for (Iterator it = instances.iterator(); it.hasNext();) {
				instance = (MacroModFrame) it.next();
				if (instance.getOwnerId() == index) {
					return instance;
				}

			}

			// not found
			instance = new MacroModFrame(index);
			// A new instance is registered so later calls return it instead of building another.
			instances.add(instance);
			return instance;
		}

		return null;
	}

	/**
	 * Localizes the names of all hotkey macros.
	 */
	public int updateHotkeys() {
		// Rewrites each hotkey name in place with the localizer for this instance's session; it
		// returns 0 whatever happens.
		for (int i = 0; i < currentMacros.size(); i++) {
			MacroRecord macro = (MacroRecord) currentMacros.get(i);
			macro.name = Localizer.forSession(ownerId).translate(macro.name);
		}
		return 0;
	}

	public int getOwnerId() {
		return ownerId;
	}

	/**
	 * Private, so instances are only made through getInstance.
	 */
	private MacroModFrame(int ownerId) {
		this.ownerId = ownerId;
		macroManager = MacroManager.getInstance();
		currentMacros = macroManager.getMacros();
		macros = macroManager.getUserMacros();
		serverMacros = macroManager.getImportedMacros();

		// activeList starts on the user list while the table shows the hotkey list, because hotkey
		// commands choose their list from listType instead.
		activeList = macros;
		tableModel = new MacroTableModel(this);
		keyTableModel = new KeyTableModel();
		tableModel.setMacroList(currentMacros);
		recorderListener = new MacroFrameCommandListener(this);
		commandListener = new MacroFrameActionListener(this);
		keyListener = new MacroFrameKeyListener(this);
		tableKeyListener = new MacroTableKeyListener(this);
		// Key presses on the table go to MacroTableKeyListener, which is how SetHK captures keys
		// after it moves focus to the table.
		macroTable.addKeyListener(tableKeyListener);

		// Only configures the widgets; nothing is placed in a container until addComponents runs
		// from setVisible.
		initComponents();

	}

	public void addMacro() {
		int row = macroTable.getSelectedRow();
		// The selected row is overwritten by the row count, so the new record is always placed and
		// selected at the end; with 4 rows it becomes row 4.
		row = tableModel.getRowCount();
		MacroRecord record = new MacroRecord();

		// The type is the current record state, which applyMacroRequest later compares against to
		// decide whether a received macro is kept.
		record.type = (byte) getRecordState();
		recordMode = 0;
		// Records are appended only in list 0 or 2; in the hotkey list nothing is added, though
		// the selection code below still runs.
		if (listType == 0) {
			// Generates names until one is not already in the list: with 3 user macros the first
			// try is NewMacro3, and if that name exists NewMacro4 is tried.
			if (nextMacroIndex == -1)
				nextMacroIndex = macros.size();
			do {
				record.name = "NewMacro" + nextMacroIndex;
				nextMacroIndex++;
			} while (macroManager.hasDuplicateName(macros, record, record.name));

			macros.add(record);
		} else if (listType == 2) {
			if (nextServerIndex == -1)
				nextServerIndex = serverMacros.size();
			do {
				record.name = "NewMacro" + nextServerIndex;
				nextServerIndex++;
			} while (macroManager.hasDuplicateName(serverMacros, record,
					record.name));

			serverMacros.add(record);
			modified = true;

		}

		// The model must announce the new row before the selection and the editor can refer to it.
		tableModel.fireTableDataChanged();
		macroTable.setRowSelectionInterval(row, row);
		// Opens the name cell for editing and selects all its text, so typing replaces the
		// generated name.
		macroTable.editCellAt(row, 0);
		JTextField editor = (JTextField) macroTable.getEditorComponent();

		TableCellRenderer renderer = macroTable.getCellRenderer(row, 0);
		Component rendererComponent = renderer.getTableCellRendererComponent(
				null, "xx", true, true, row, 0);
		editor.selectAll();
		editor.requestFocus();
	}

	/**
	 * Deletes every selected row of activeList, reselects a nearby row and sends one delete
	 * request per removed record.
	 */
	public void removeSelectedMacros() {
		int[] rows = macroTable.getSelectedRows();
		int index = rows.length - 1;
		int row = 0;
		// Rows are sorted and then removed from the highest index down, so each removal leaves the
		// indices still to be processed unchanged; selection {1, 4} removes 4 first, then 1.
		Arrays.sort(rows);
		int rowIndex;
		Vector list = activeList;
		if (listType == 2) {
			modified = true;
		}

		Vector deletedRecords = new Vector();
		for (int i = index; i >= 0; i--) {
			rowIndex = tableModel.toModelIndex(rows[i]);
			MacroRecord unmanaged = (MacroRecord) list.get(rowIndex);
			deletedRecords.add(unmanaged);
			list.removeElementAt(rowIndex);
			row = rows[i];

		}

		tableModel.fireTableDataChanged();

		// After the loop row is the lowest selected row; it is moved back to the new last row when
		// it falls off the end, and it becomes -1 when the table is now empty.
		if (row > (tableModel.getRowCount() - 1)) {
			row = tableModel.getRowCount() - 1;
		}

		if (row >= 0) {
			macroTable.setRowSelectionInterval(row, row);
		}

		macroManager.refresh();
		for (int i = 0; i < deletedRecords.size(); i++) {
			MacroRecord target = (MacroRecord) deletedRecords.get(i);
			// Operation 1 is used for deletes, version 0 for the system list and 1 for the others,
			// the same version choice as sendMacro's callers.
			sendMacroRequest(target,
					(listType == 2) ? (byte) 0 : (byte) 1,
					(byte) 1);

		}

	}

	/**
	 * Opens the events (data vector) of the macro at the given view row in the key table, keeping
	 * a copy in savedKeys for Edit_Cancel.
	 */
	public void editMacro(int rowIndex) {
		int ui_index = tableModel.toModelIndex(rowIndex);
		selectedMacro = (MacroRecord) activeList.get(ui_index);
		selectedKeys = selectedMacro.getData();

		savedKeys = new Vector(selectedKeys);
		keyTableModel.setKeys(selectedKeys);
		// rebuildColumns is needed after the model swap because automatic column creation is
		// turned off in initComponents.
		macroTable.setModel(keyTableModel);
		rebuildColumns();
		showEditRecordMode();
		statusLabel.setText("Edit Mode...");

		if (listType == 2) {
			modified = true;
		}
	}

	/**
	 * Dispatches button, radio and menu commands by their action command, compared without regard
	 * to case.
	 */
	void handleAction(ActionEvent event) {

		if (event.getActionCommand().equalsIgnoreCase("Record")) {
			// Record state 2 captures raw key bytes through startKeyRecording; otherwise
			// individual key events are captured into the macro's data vector.
			if (getRecordState() == 2) {
				startKeyRecording();
			} else {
				if (recorderWindow == null) {
					recorderWindow = new MacroToolBar(recorderListener);
				}

				int row = macroTable.getSelectedRow();

				// With no selection a new macro is added and selected, so recording goes into it
				// (recordMode 0); otherwise it goes into the selected one (recordMode 2).
				if (row < 0) {
					this.addMacro();
					row = macroTable.getSelectedRow();
					recordMode = 0;
				} else {
					recordMode = 2;
				}

				int rowIndex = tableModel.toModelIndex(row);

				if (rowIndex >= 0) {
					selectedMacro = (MacroRecord) activeList.get(rowIndex);
					selectedKeys = selectedMacro.getData();

					savedKeys = new Vector(selectedKeys);
					selectedKeys.clear();
					// Recording starts at once, so the toolbar's record button reads Pause and the
					// macro dialog is hidden while keys are captured.
					recorderWindow.setToolBarVisible(true);
					recorderWindow.setTitle("MacroKey");
					recorderWindow.recordButton.setText("Pause");
					recorderWindow.showButton.setText("Show");
					setVisible(false);
					mode = 1;
					recordStartTime = System.currentTimeMillis();
				}

				if (listType == 2) {
					modified = true;
				}

				// Manager events stay off until Done or Cancel in handleRecordAction turns them
				// back on.
				macroManager.setEventsEnabled(false);
				aten.OSDToolBar.ToolBarDialog.restoreFocus();
			}

		} else if (event.getActionCommand().equalsIgnoreCase("PlayOpt")) {
			// Opens the play options menu at the options button's position inside contentPanel.
			playMenu.show(contentPanel, (int) playOptionsButton.getLocation()
					.getX(), (int) playOptionsButton.getLocation().getY());
		} else if (event.getActionCommand().equalsIgnoreCase("Play")) {

			playMacro(100);
		} else if (event.getActionCommand().equalsIgnoreCase("Addlist")) {
			addMacro();
		} else if (event.getActionCommand().equalsIgnoreCase("DeleteList")) {
			this.removeSelectedMacros();
		} else if (event.getActionCommand().equalsIgnoreCase("EditList")) {
			int row = macroTable.getSelectedRow();

			if (row >= 0) {
				this.editMacro(row);
			}
		} else if (event.getActionCommand().equalsIgnoreCase("SetHK")) {
			// Unlike most commands, the list is chosen from listType here, so in the hotkey tab
			// the row resolves against currentMacros.
			int row = macroTable.getSelectedRow();
			int rowIndex = tableModel.toModelIndex(row);

			if (rowIndex >= 0) {
				Vector list;

				if (listType == 0) {
					list = macros;
				} else if (listType == 2) {
					list = serverMacros;
				} else {
					list = currentMacros;
				}

				selectedMacro = (MacroRecord) list.get(rowIndex);
				selectedKeys = selectedMacro.getKeys();
				savedKeys = new Vector(selectedKeys);
				// The hotkey vector is emptied so the keys pressed next make up the new hotkey;
				// savedKeys lets Cancel put the old one back.
				selectedKeys.clear();
				mode = 3;
				showSetHotkeyMode();
				// Focus moves to the table so its key listener receives the hotkey presses.
				macroTable.requestFocus();
			}
		} else if (event.getActionCommand().equalsIgnoreCase("ImportList")) {
			this.importMacros();
		} else if (event.getActionCommand().equalsIgnoreCase("ExportList")) {
			this.exportMacros();
		} else if (event.getActionCommand().equalsIgnoreCase("SearchList")) {
			this.searchMacros();
		} else if (event.getActionCommand().equalsIgnoreCase("ConfigMacro")) {
			// activeList is switched even when the user tab is already active.
			activeList = macros;
			if (listType == 2) {
				collect();
			}

			if (listType != 0) {
				// A recording or hotkey capture in progress is cancelled first, so the saved keys
				// are put back before the list changes.
				if (mode == 3 || mode == 1) {
					handleAction(new ActionEvent(this, 0, "Cancel"));
				}

				macroTable.setModel(tableModel);
				listType = 0;
				tableModel.setMacroMode(true);
				// The user list shows model columns 2 to 5.
				setColumnRange(macroTable, 2, 6);
				tableModel.setMacroList(macros);
				macroTable.setModel(tableModel);
				showMacroMode();
				// Version 1 asks for the user macros; the reply is applied at once through
				// applyMacroRequest.
				sendCommand((byte) 1);
			}

		} else if (event.getActionCommand().equalsIgnoreCase("ConfigHotkey")) {

			if (listType == 2) {
				collect();
			}

			if (listType != 1) {
				macroTable.setModel(tableModel);
				tableModel.setMacroMode(false);
				listType = 1;
				// The hotkey list shows model columns 1 to 3.
				setColumnRange(macroTable, 1, 4);
				tableModel.setMacroList(currentMacros);
				macroTable.setModel(tableModel);
				showHotkeyMode();
			}

		} else if (event.getActionCommand().equalsIgnoreCase("ConfigServer")) {
			this.activeList = serverMacros;
			if (listType != 2) {
				if (mode == 3 || mode == 1) {
					handleAction(new ActionEvent(this, 0, "Cancel"));
				}

				listType = 2;
				tableModel.setMacroMode(true);
				macroTable.setModel(tableModel);
				setDefaultColumns(macroTable);
				// The system list is emptied here and refilled by the request that sendCommand
				// with version 0 makes.
				serverMacros.clear();
				tableModel.setMacroList(serverMacros);
				macroTable.setModel(tableModel);
				showServerMode();
				sendCommand((byte) 0);
			}

		} else if (event.getActionCommand().equalsIgnoreCase("MoveUp")) {
			this.moveSelected(-1);
		} else if (event.getActionCommand().equalsIgnoreCase("MoveDown")) {
			this.moveSelected(1);
		} else if (event.getActionCommand().equalsIgnoreCase("PLAY_DIRECT")) {

			playMacro(0);
		} else if (event.getActionCommand().equalsIgnoreCase("PLAY_WITH_TIME")) {

			playMacro(1);
		} else if (event.getActionCommand()
				.equalsIgnoreCase("PLAY_WITH_KBMS_TIME")) {

			playMacro(2);
		} else if (event.getActionCommand().equalsIgnoreCase("Exit")) {
			closeMacroDialog();
		} else if (event.getActionCommand().equalsIgnoreCase("HideWin")) {
			// The toolbar is created on first use; its record label follows whether capture is
			// running (mode 1) or not.
			if (recorderWindow == null) {
				recorderWindow = new MacroToolBar(recorderListener);
			}

			if (mode == 0) {
				recorderWindow.recordButton.setText("Record");
			} else {
				recorderWindow.recordButton.setText("Pause");
			}
			recorderWindow.setToolBarVisible(true);
			this.setVisible(false);
		} else if (event.getActionCommand().equalsIgnoreCase("Cancel")) {
			// The button layout is put back for the current list before the saved keys are
			// restored.
			if (listType == 1) {
				showHotkeyMode();
			} else if (listType == 0) {
				showMacroMode();
			} else if (listType == 2) {
				this.showServerMode();
			}
			// Restores the hotkey keys saved by set-hotkey mode, or the events saved when recording
			// began. selectedMacro must already have been set by SetHK or Record.
			if (mode == 1) {
				selectedMacro.setData(savedKeys);
			} else {
				selectedKeys = selectedMacro.getKeys();
				selectedMacro.setKeys(savedKeys);
			}
			mode = 0;
			resetKeyBuffer();
			int row = this.macroTable.getSelectedRow();

			if (row >= 0) {
				this.tableModel.fireTableRowsUpdated(row, row);
			}
		} else if (event.getActionCommand().equalsIgnoreCase("Save")) {
			// On a conflict the captured keys are cleared and the hotkey layout stays, so the user
			// can press a new combination.
			if (macroManager.conflicts(selectedMacro)) {
				showConflictError(dialog, selectedMacro);
				selectedKeys.clear();
				macroTable.requestFocus();
				return;
			}

			if (listType == 1) {
				showHotkeyMode();
			} else if (listType == 0) {
				showMacroMode();
			} else if (listType == 2) {
				showServerMode();
			}

			mode = 0;
			// Stores captured raw bytes only in record state 2; in other states the keys were
			// already written to the record as they were pressed.
			storeKeyBuffer();
			macroManager.refresh();

			// Hotkey changes (list 1) are only refreshed in the manager; only the user and system
			// lists send the macro out.
			if (listType == 0) {
				sendMacro(selectedMacro, (byte) 1);
			} else if (listType == 2) {
				sendMacro(selectedMacro, (byte) 0);
			}

		} else if (event.getActionCommand().equalsIgnoreCase("Clear")) {
			// Empties the keys captured so far and repaints the selected row.
			selectedKeys.clear();
			int row = macroTable.getSelectedRow();

			if (row >= 0) {
				tableModel.fireTableRowsUpdated(row, row);
			}
			macroTable.requestFocus();
		} else if (event.getActionCommand().equalsIgnoreCase("Reset")) {
			// Restores the manager's default macros and redraws the table.
			macroManager.initDefaultMacros();
			tableModel.fireTableDataChanged();
			macroManager.refresh();
		} else if (event.getActionCommand().equalsIgnoreCase("Edit_Cancel")) {
			// Puts back the events saved by editMacro, drops any raw bytes and returns the table
			// to the macro model with that list's columns.
			selectedKeys = selectedMacro.getKeys();
			selectedMacro.setData(savedKeys);
			mode = 0;
			resetKeyBuffer();
			macroTable.setModel(tableModel);

			if (listType == 0) {
				showMacroMode();
				setColumnRange(macroTable, 2, 6);
			} else if (listType == 2) {
				showServerMode();
				setDefaultColumns(macroTable);
			}

		} else if (event.getActionCommand().equalsIgnoreCase("Edit_Save")) {
			// Keeps the edited events, returns to the macro model and sends the macro out for
			// lists 0 and 2.
			mode = 0;
			storeKeyBuffer();
			macroTable.setModel(tableModel);

			if (listType == 0) {
				showMacroMode();
				setColumnRange(macroTable, 2, 6);
				sendMacro(selectedMacro, (byte) 1);
			} else if (listType == 2) {
				showServerMode();
				setDefaultColumns(macroTable);
				sendMacro(selectedMacro, (byte) 0);
			}

		} else if (event.getActionCommand().equalsIgnoreCase("Edit_Record")) {
			// Resumes capturing inside the edit view; recordStartTime is reset so the first new
			// delay counts from the resume.
			mode = 1;
			showRecordingMode();
			recordStartTime = System.currentTimeMillis();
			aten.OSDToolBar.ToolBarDialog.restoreFocus();
		} else if (event.getActionCommand().equalsIgnoreCase("Edit_Pause")) {
			// Stops capture without leaving the edit view.
			mode = 0;
			showPausedMode();
		}
	}

	private void collect() {

	}

	/**
	 * Ends any capture, turns manager events back on and hides the inner dialog directly, which
	 * skips the location saving done by setVisible(false).
	 */
	final void closeMacroDialog() {
		mode = 0;
		resetKeyBuffer();
		macroManager.setEventsEnabled(true);
		collect();
		dialog.setVisible(false);
		aten.OSDToolBar.ToolBarDialog.restoreFocus();
	}

	/**
	 * Handles commands from the MacroToolBar shown while the macro dialog is hidden for recording.
	 */
	void handleRecordAction(ActionEvent event) {

		if (event.getActionCommand().equalsIgnoreCase("RecordControl")) {
			JButton b = (JButton) event.getSource();

			// The button's own text decides the direction: Record starts capture and relabels it
			// Pause, and Pause stops capture and relabels it Record.
			if (b.getText().equalsIgnoreCase("Record")) {
				b.setText("Pause");
				showRecordingMode();
				mode = 1;
				recordStartTime = System.currentTimeMillis();
			} else {
				b.setText("Record");
				showPausedMode();
				mode = 0;
			}
		} else if (event.getActionCommand().equalsIgnoreCase("Done")) {
			// Ends capture, stores any raw bytes and restores the macro table before showing the
			// dialog again and sending the recorded macro.
			mode = 0;
			storeKeyBuffer();
			recorderWindow.setToolBarVisible(false);
			macroTable.setModel(tableModel);

			if (listType == 0) {
				setColumnRange(macroTable, 2, 6);
				macroManager.refresh();
				showMacroMode();
			} else if (listType == 2) {
				setDefaultColumns(macroTable);
				showServerMode();
			}

			this.setVisible(true);
			macroManager.setEventsEnabled(true);
			sendMacroCommandHelper();
		} else if (event.getActionCommand().equalsIgnoreCase("Cancel")) {
			mode = 0;
			resetKeyBuffer();
			macroTable.setModel(tableModel);

			if (listType == 0) {
				setColumnRange(macroTable, 2, 6);
			} else if (listType == 2) {
				setDefaultColumns(macroTable);
			}

			// Puts the saved vector itself back as the macro's data, dropping everything captured
			// since recording began.
			selectedMacro.data = savedKeys;
			recorderWindow.setToolBarVisible(false);
			setVisible(true);
			macroManager.setEventsEnabled(true);
		} else if (event.getActionCommand().equalsIgnoreCase("Show")) {
			// Moves recording from the toolbar into the dialog: the selected row is opened in the
			// edit view and capture continues there.
			handleAction(new ActionEvent(this, 0, "EditList"));
			handleAction(new ActionEvent(this, 0, "Edit_Record"));

			if (mode == 0) {
				handleAction(new ActionEvent(this, 0, "Edit_Pause"));
			}

			recorderWindow.setToolBarVisible(false);
			setVisible(true);
		}
	}

	/**
	 * Showing reuses the inner dialog, rebuilding it when the owner frame changed; the first show
	 * builds it. Hiding saves its location first.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			if (dialog != null) {
				wasVisible = true;
				showDialogForFrame();
				dialog.setVisible(true);
			} else {
				// Owner is the root of the main component when that root is a Frame; otherwise the
				// dialog has no owner.
				Frame frame = (SwingUtilities.getRoot(AppState.mainComponent) instanceof Frame) ? (Frame) SwingUtilities
						.getRoot(AppState.mainComponent) : null;
				ownerFrame = frame;
				dialog = new JDialog(frame, "Macros", false);
				// The close box does nothing by itself; any reaction to it comes from the window
				// listener added below.
				dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				contentPanel = new JPanel();
				dialog.getContentPane().add(contentPanel);
				dialog.setResizable(false);
				dialog.setSize(480, 390);

				if (dialogLocation == null) {
					Rectangle bounds = AppState.mainComponent.getParent().getBounds();
					// Places the dialog toward the lower right of the parent: with parent bounds
					// (0, 0, 1280, 1024) it lands at (800, 524), and a negative result is raised
					// to 0.
					final int xOffset = bounds.width - 460 - bounds.x - 20;
					final int yOffset = bounds.height - 420 - bounds.y - 80;
					int x = xOffset;
					int y = yOffset;

					if (x < 0) {
						x = 0;
					}

					if (y < 0) {
						y = 0;
					}

					dialogLocation = new Point(x, y);
				}

				dialog.setLocation(dialogLocation);
				dialog.addWindowListener(new MacroFrameWindowListener(this));
				addComponents();
				dialog.setVisible(true);
			}
		} else {

			if (dialog != null) {
				// The location is kept so the next show puts the dialog back where it was.
				dialogLocation = dialog.getLocation();
				dialog.setVisible(false);
			}
		}
	}

	/**
	 * Reports the inner dialog, which is the window actually shown; false before it has been
	 * built.
	 */
	@Override
	public boolean isVisible() {
		if (dialog == null) {
			return false;
		}
		return dialog.isVisible();
	}

	/**
	 * Captures position, visibility and radio choices; with no dialog the returned state carries
	 * no values from this method.
	 */
	public WindowState saveWindowState() {
		WindowState state = new WindowState();
		if (dialog != null) {
			state.x = dialog.getX();
			state.y = dialog.getY();
			state.visible = dialog.isVisible();
			// searchBy is 1 for search by key and 0 for by name; listTab is 1 only for the user
			// tab, so the system tab is saved as 0.
			state.searchBy = 0;

			if (byKeyRadio.isSelected()) {
				state.searchBy = 1;
			}

			state.listTab = 0;

			if (userMacrosRadio.isSelected()) {
				state.listTab = 1;
			}
		}

		return state;
	}

	/**
	 * Restores a state from saveWindowState; does nothing for null.
	 */
	public void restoreWindowState(WindowState state) {
		if (state == null) {
			return;
		}

		if (dialog != null) {
			dialog.setLocation(state.x, state.y);
		}

		// setVisible may build or rebuild the dialog, so the location is applied again once it
		// exists.
		setVisible(state.visible);

		if (dialog != null) {
			dialog.setLocation(state.x, state.y);

			if (state.searchBy == 0) {
				byNameRadio.setSelected(true);
			} else {
				byKeyRadio.setSelected(true);
			}

			// doClick fires the radio's action listener, so ConfigHotkey runs first and
			// ConfigMacro follows when the user tab was saved.
			hotkeysRadio.doClick();

			if (state.listTab == 1) {
				userMacrosRadio.doClick();
			}
		}
	}

	/**
	 * Only these two fields are fetched again; the table model keeps the list it was given until a
	 * Config command sets it.
	 */
	public void reloadLists() {
		macros = macroManager.getUserMacros();
		currentMacros = macroManager.getMacros();
	}

	/**
	 * Hides the dialog, remembering whether it was visible, and hides the toolbar; onFrameShown
	 * reverses both.
	 */
	public void onFrameHidden() {
		hideDialogIfOwned();

		if (recorderWindow != null) {
			recorderWindow.hide();
		}
	}

	public void onFrameShown() {
		showDialogForFrame();
		if (recorderWindow != null) {
			recorderWindow.restore();
		}
	}

	/**
	 * Acts only when the main component's root is a Frame and the dialog exists; wasVisible
	 * records the state for showDialogForFrame.
	 */
	private void hideDialogIfOwned() {
		Component root = SwingUtilities.getRoot(AppState.mainComponent);

		if (!(root instanceof Frame)) {
			return;
		}

		if (dialog == null) {
			return;
		}

		wasVisible = dialog.isVisible();
		dialog.setVisible(false);
	}

	/**
	 * Shows the dialog again if it should be visible, recreating it when the
	 * owning frame has changed.
	 */
	private void showDialogForFrame() {
		// Compares the current root frame with ownerFrame to choose between showing the existing
		// dialog and rebuilding it.
		Component root = SwingUtilities.getRoot(AppState.mainComponent);

		if (!(root instanceof Frame)) {
			return;
		}

		if (dialog == null) {
			return;
		}

		Frame frame = (Frame) root;

		// Same frame: the visibility remembered in wasVisible is restored.
		if (frame == ownerFrame) {
			dialog.setVisible(wasVisible);
			return;
		}

		// A changed frame with a hidden dialog leaves the old dialog and ownerFrame as they are,
		// so the next call checks again.
		if (!wasVisible) {
			return;
		}

		// Bounds and window listeners are read before dispose so the new dialog, owned by the new
		// frame, gets them and the same contentPanel.
		WindowListener[] listenerList = dialog.getWindowListeners();
		Rectangle bounds = dialog.getBounds();

		dialog.setVisible(false);
		dialog.dispose();
		dialog = new JDialog(frame, "On-screen Keyboard", false);
		dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		dialog.getContentPane().add(contentPanel);
		dialog.setBounds(bounds);

		for (int j = 0; j < listenerList.length; j++) {
			dialog.addWindowListener(listenerList[j]);
		}

		dialog.setResizable(false);
		dialog.setVisible(true);
		ownerFrame = frame;
		// After rebuilding, focus is passed on and then handed back through the toolbar dialog.
		dialog.transferFocus();
		aten.OSDToolBar.ToolBarDialog.restoreFocus();
	}

	/**
	 * Replaces every table column with one per KeyTableModel column, mapping model index i to
	 * column i.
	 */
	public void rebuildColumns() {
		int count = macroTable.getColumnModel().getColumnCount();
		// Columns are removed from the last to the first, so each getColumn index is still valid.
		for (; count > 0; count--) {
			macroTable.removeColumn(macroTable.getColumnModel().getColumn(
					count - 1));
		}
		for (int i = 0; i < KeyTableModel.columns.length; i++) {
			TableColumn col = new TableColumn(i, KeyTableModel.columns[i].title);
			macroTable.addColumn(col);
		}
	}

	/**
	 * Configures the table, popup menu, radio groups, fixed bounds and action commands; the
	 * command strings must match the branches in handleAction.
	 */
	void initComponents() {
		macroTable.getTableHeader().setReorderingAllowed(false);
		// With automatic column creation off, only setColumnRange, setDefaultColumns and
		// rebuildColumns decide which columns appear.
		macroTable.setAutoCreateColumnsFromModel(false);
		macroTable.setModel(tableModel);
		// Starts with hotkey columns 1 to 3 to match listType 1.
		setColumnRange(macroTable, 1, 4);
		macroTable.getTableHeader().setUpdateTableInRealTime(false);
		scrollPane.setSize(550, 150);
		scrollPane.getViewport().add(macroTable);
		scrollPane.setBounds(10, 45, 350, 260);

		JMenuItem item = new JMenuItem("Play Without wait");
		item.addActionListener(this.commandListener);
		item.setActionCommand("PLAY_DIRECT");
		playMenu.add(item);

		item = new JMenuItem("Play With Time Control");
		item.addActionListener(this.commandListener);
		item.setActionCommand("PLAY_WITH_TIME");
		playMenu.add(item);

		DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectionModel.setLeadAnchorNotificationEnabled(false);
		tableScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		tableScrollPane.setVisible(true);
		tableScrollPane.setVisible(true);
		exportButton.setToolTipText("Export a Macro");
		this.statusLabel.setText("");
		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(byNameRadio);
		radioGroup.add(byKeyRadio);
		ButtonGroup radioGroup2 = new ButtonGroup();
		radioGroup2.add(hotkeysRadio);
		radioGroup2.add(userMacrosRadio);
		radioGroup2.add(systemMacrosRadio);
		this.moveUpButton.setMargin(new Insets(0, 0, 0, 0));
		this.recordButton.setMargin(new Insets(0, 0, 0, 0));
		this.playOptionsButton.setMargin(new Insets(0, 0, 0, 0));
		this.playButton.setMargin(new Insets(0, 0, 0, 0));
		this.removeButton.setMargin(new Insets(0, 0, 0, 0));
		this.insertButton.setMargin(new Insets(0, 0, 0, 0));
		this.continueButton.setMargin(new Insets(0, 0, 0, 0));
		this.hideWindowButton.setMargin(new Insets(0, 0, 0, 0));
		this.pauseButton.setMargin(new Insets(0, 0, 0, 0));
		this.stopButton.setMargin(new Insets(0, 0, 0, 0));

		this.setHotkeyButton.setMargin(new Insets(0, 0, 0, 0));
		this.clearButton.setBounds(370, 237, 90, 25);
		this.clearButton.setMargin(new Insets(0, 0, 0, 0));
		this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
		this.moveDownButton.setMargin(new Insets(0, 0, 0, 0));
		this.hotkeysRadio.setBounds(20, 20, 90, 25);
		this.userMacrosRadio.setBounds(120, 20, 120, 25);
		this.systemMacrosRadio.setBounds(240, 20, 120, 25);
		this.statusLabel.setBounds(380, 20, 200, 25);
		this.searchLabel.setBounds(10, 305, 100, 25);
		this.byNameRadio.setBounds(110, 305, 100, 25);
		this.byKeyRadio.setBounds(210, 305, 100, 25);
		this.searchField.setBounds(10, 332, 256, 25);
		this.searchButton.setBounds(270, 332, 90, 25);
		this.searchButton.setMargin(new Insets(0, 0, 0, 0));
		this.exitButton.setMargin(new Insets(0, 0, 0, 0));
		this.playButton.setBounds(370, 45, 70, 25);
		this.playOptionsButton.setBounds(440, 45, 20, 25);
		this.recordButton.setBounds(370, 77, 90, 25);
		// Several buttons share bounds, such as record and stop at (370, 77); the show methods
		// make only one of each overlapping group visible.
		this.stopButton.setBounds(370, 77, 90, 25);
		this.pauseButton.setBounds(370, 109, 90, 25);
		this.addButton.setBounds(370, 109, 90, 25);
		this.continueButton.setBounds(370, 109, 90, 25);
		this.deleteButton.setBounds(370, 141, 90, 25);
		this.editButton.setBounds(370, 173, 90, 25);
		this.resetButton.setBounds(370, 173, 90, 25);
		this.saveButton.setBounds(370, 173, 90, 25);
		this.cancelButton.setBounds(370, 205, 90, 25);
		this.setHotkeyButton.setBounds(370, 205, 90, 25);
		this.importButton.setBounds(370, 237, 90, 25);
		this.exportButton.setBounds(370, 269, 90, 25);
		this.moveUpButton.setBounds(370, 237, 90, 25);
		this.moveDownButton.setBounds(370, 269, 90, 25);
		this.hideWindowButton.setBounds(370, 141, 90, 25);
		this.exitButton.setBounds(370, 332, 90, 25);
		// Applies the starting hotkey layout.
		showHotkeyMode();
		macroTable.getTableHeader().addMouseListener(
				new MacroTableMouseListener(this));
		userMacrosRadio.addActionListener(commandListener);
		userMacrosRadio.setActionCommand("ConfigMacro");
		hotkeysRadio.addActionListener(commandListener);
		hotkeysRadio.setActionCommand("ConfigHotkey");
		systemMacrosRadio.addActionListener(commandListener);
		systemMacrosRadio.setActionCommand("ConfigServer");
		moveUpButton.addActionListener(commandListener);
		moveUpButton.setActionCommand("MoveUp");
		moveDownButton.addActionListener(commandListener);
		moveDownButton.setActionCommand("MoveDown");
		playOptionsButton.addActionListener(commandListener);
		playOptionsButton.setActionCommand("PlayOpt");
		playButton.addActionListener(commandListener);
		playButton.setActionCommand("Play");
		addButton.addActionListener(commandListener);
		addButton.setActionCommand("Addlist");
		deleteButton.addActionListener(commandListener);
		deleteButton.setActionCommand("DeleteList");
		recordButton.addActionListener(commandListener);
		recordButton.setActionCommand("Record");
		editButton.addActionListener(commandListener);
		editButton.setActionCommand("EditList");
		setHotkeyButton.addActionListener(commandListener);
		setHotkeyButton.setActionCommand("SetHK");
		importButton.addActionListener(commandListener);
		importButton.setActionCommand("ImportList");
		exportButton.addActionListener(commandListener);
		exportButton.setActionCommand("ExportList");
		searchButton.addActionListener(commandListener);
		searchButton.setActionCommand("SearchList");
		exitButton.addActionListener(commandListener);
		exitButton.setActionCommand("Exit");
		cancelButton.addActionListener(commandListener);
		cancelButton.setActionCommand("Cancel");
		saveButton.addActionListener(commandListener);
		saveButton.setActionCommand("Save");
		clearButton.addActionListener(commandListener);
		clearButton.setActionCommand("Clear");
		resetButton.addActionListener(commandListener);
		resetButton.setActionCommand("Reset");
		hideWindowButton.addActionListener(commandListener);
		hideWindowButton.setActionCommand("HideWin");
		pauseButton.addActionListener(commandListener);
		pauseButton.setActionCommand("Edit_Pause");
		continueButton.addActionListener(commandListener);
		continueButton.setActionCommand("Edit_Record");
		stopButton.addActionListener(commandListener);
		stopButton.setActionCommand("Edit_Save");
	}

	/**
	 * Adds every widget to contentPanel with absolute positioning; it needs contentPanel to exist
	 * and is called from setVisible when the dialog is first built.
	 */
	public void addComponents() {
		contentPanel.setFocusable(true);
		contentPanel.setLayout(null);
		contentPanel.add(scrollPane);
		contentPanel.add(playButton);
		contentPanel.add(playOptionsButton);
		contentPanel.add(saveButton);
		contentPanel.add(cancelButton);
		contentPanel.add(moveUpButton);
		contentPanel.add(moveDownButton);
		contentPanel.add(continueButton);
		contentPanel.add(insertButton);
		contentPanel.add(removeButton);
		contentPanel.add(recordButton);
		contentPanel.add(addButton);
		contentPanel.add(deleteButton);
		contentPanel.add(resetButton);
		contentPanel.add(editButton);
		contentPanel.add(setHotkeyButton);
		contentPanel.add(importButton);
		contentPanel.add(exportButton);
		contentPanel.add(stopButton);
		contentPanel.add(pauseButton);
		contentPanel.add(hideWindowButton);
		contentPanel.add(clearButton);
		contentPanel.add(statusLabel);
		contentPanel.add(searchLabel);
		contentPanel.add(hotkeysRadio);
		contentPanel.add(userMacrosRadio);
		contentPanel.add(systemMacrosRadio);
		contentPanel.add(byNameRadio);
		contentPanel.add(byKeyRadio);
		contentPanel.add(searchField);
		contentPanel.add(searchButton);
		contentPanel.add(exitButton);
	}

	/**
	 * Reads a file written by exportMacros, checks the version, the fixed constant and the
	 * trailing checksum, then hands the macros to a MacroSaveDialog.
	 */
	public void importMacros() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Importing Macros");
		fileChooser.addChoosableFileFilter(new MacroFileFilter(this));
		int returnVal = fileChooser.showOpenDialog(ownerFrame);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();

			try {
				FileInputStream fin = new FileInputStream(file);
				// Every integer in the file is big-endian, read by readInt.
				int version = readInt(fin);
				MacroManager manager = macroManager;

				if (version != 1) {
					JOptionPane.showMessageDialog(ownerFrame,
							"File format error", "error",
							JOptionPane.ERROR_MESSAGE);
					fin.close();
					return;
				}

				int ch = readInt(fin);

				// The second integer must equal the constant that exportMacros writes.
				if (ch != 1296122703) {
					JOptionPane.showMessageDialog(ownerFrame,
							"File format error", "error",
							JOptionPane.ERROR_MESSAGE);
					fin.close();
					return;
				}

				Vector importedMacros = new Vector();
				int count = readInt(fin);
				// The checksum covers each field after the macro count, in the same order
				// exportMacros adds them.
				int check = 0; // check sum
				byte[] b = new byte[10240];

				// Each macro is stored as: mode, name length and UTF-16 name bytes, key bytes
				// length and bytes, event bytes length and bytes, event count and one delay per
				// event.
				for (int row = 0; row < count; row++) {
					int mode = readInt(fin);
					check = checksum(mode, check);
					int len = readInt(fin);
					check = checksum(len, check);

					// The buffer grows to len + 1 only when a field is larger than its current
					// size.
					if (len > b.length) {
						b = new byte[len + 1];
					}

					fin.read(b, 0, len);
					check = checksumBytes(b, 0, len, check);
					String name = new String(b, 0, len, "UTF-16");
					MacroRecord record = new MacroRecord(name);
					int len2 = readInt(fin);
					check = checksum(len2, check);

					if (len2 > b.length) {
						b = new byte[len2 + 1];
					}

					fin.read(b, 0, len2);
					check = checksumBytes(b, 0, len2, check);
					MacroManager.decodeWithMapper(record.getKeys(), b, 0, len2);
					record.mode = mode;
					len2 = readInt(fin);
					check = checksum(len2, check);

					if (len2 > b.length) {
						b = new byte[len2 + 1];
					}

					fin.read(b, 0, len2);
					check = checksumBytes(b, 0, len2, check);
					Vector targetList = record.getData();
					MacroManager.decodeWithMapper(targetList, b, 0, len2);
					int listSize = readInt(fin);
					check = checksum(listSize, check);
					KeyEventRecord event = null;

					// Delays are assigned by position to the events already decoded into the
					// record's data vector.
					for (int col = 0; col < listSize; col++) {
						event = (KeyEventRecord) targetList.get(col);
						int time = readInt(fin);
						event.delay = time;
						check = checksum(time, check);
					}

					importedMacros.add(record);
				}

				version = readInt(fin);

				// The integer after the last macro must equal the computed checksum before
				// anything is shown.
				if (version == check) {
					MacroSaveDialog saveDlg = new MacroSaveDialog(dialog,
							ownerId);
					saveDlg.setTitle("Import Macro");
					saveDlg.setMacros(importedMacros);
					saveDlg.setSize(dialog.getWidth() + 25, dialog.getHeight()
							+ 25);
					saveDlg.setLocationRelativeTo(ownerFrame);
					saveDlg.setVisible(true);
					// After the save dialog closes, column 1 is renamed and the table redrawn.
					tableModel.setColumnName(1, "Enable");
					tableModel.fireTableDataChanged();
				} else {
					JOptionPane.showMessageDialog(ownerFrame,
							"File format error", "error",
							JOptionPane.ERROR_MESSAGE);
					fin.close();
				}
			} catch (Exception e) {
				// Any failure while reading is printed and nothing is imported.
				e.printStackTrace();
			}
		}

	}

	// adds the four bytes of x to the running checksum c
	int checksum(int x, int c) {
		// Adds the four bytes of x as unsigned values: 0x01020304 adds 1 + 2 + 3 + 4 = 10, and -1
		// adds 4 × 255 = 1020.
		c += (x & 0xff);
		c += ((x >> 8) & 0xff);
		c += ((x >> 16) & 0xff);
		c += ((x >> 24) & 0xff);
		return c;
	}

	// adds len bytes of b, starting at offset, to the running checksum c
	int checksumBytes(byte[] b, int offset, int len, int c) {
		for (int i = 0; i < len; i++) {
			// Each byte counts as 0 to 255, so negative Java bytes do not lower the sum.
			c += (b[offset + i] & 0xff) & 0xff;
		}
		return c;
	}

	// writes v big-endian
	void writeInt(FileOutputStream out, int v) throws IOException {
		// 258 is written as the bytes 00 00 01 02.
		out.write((v >> 24) & 0xff);
		out.write((v >> 16) & 0xff);
		out.write((v >> 8) & 0xff);
		out.write(v & 0xff);
	}

	// reads a big-endian int
	int readInt(FileInputStream in) throws IOException {
		// At end of stream read returns -1, which the mask turns into 255, so a short file yields
		// 0xFF bytes instead of an exception.
		int v = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16
				| (in.read() & 0xff) << 8 | in.read() & 0xff;
		return v;
	}

	/**
	 * Writes the user macro list, whatever tab is showing, in the format importMacros reads.
	 */
	public void exportMacros() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Saving Macro");
		fileChooser.addChoosableFileFilter(new MacroFileFilter(this));
		int returnVal = fileChooser.showSaveDialog(ownerFrame);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			int result = 0;
			File file = fileChooser.getSelectedFile();

			// The .mcr extension is added only when it is missing from the chosen name, before the
			// existing file is looked for.
			if (!file.getName().endsWith(".mcr")) {
				// The extension is added before the existence check, so choosing "a" checks and
				// writes "a.mcr".
				file = new File(file + ".mcr");
			}

			// result stays 0, equal to YES_OPTION, when the file is new; for an existing file only
			// Yes writes, while No or closing the prompt writes nothing.
			if (file.exists()) {
				Object[] options = { "Yes", "No" };
				result = JOptionPane.showOptionDialog(dialog, file.toString()
						+ " already exits.\n Do you want to replace it?",
						"Confirm", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[1]);
			}

			if (result == JOptionPane.YES_OPTION) {
				Component parent = null;

				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				try {
					int count = 0;
					FileOutputStream out = new FileOutputStream(file);
					MacroManager manager = macroManager;
					// Header: version 1, the fixed constant, then the macro count; none of them is
					// included in the checksum.
					writeInt(out, 1);
					writeInt(out, 1296122703);
					int n = macros.size();
					writeInt(out, n);
					byte[] b = new byte[10240];

					for (int col = 0; col < n; col++) {
						MacroRecord record = (MacroRecord) macros.get(col);
						writeInt(out, record.mode);
						count = checksum(record.mode, count);
						byte[] bfr = record.getName().getBytes("UTF-16");
						int len = bfr.length;
						writeInt(out, len);
						count = checksum(len, count);
						out.write(bfr);
						count = checksumBytes(bfr, 0, len, count);

						Vector list = record.getKeys();
						// The buffer is sized at 5 bytes per key entry before encoding, and grows
						// only when that exceeds it.
						int bLen = 5 * list.size();

						if (bLen > b.length) {
							b = new byte[bLen + 1];
						}

						int len2 = macroManager.encodeWithMapper(list, b, 0);
						writeInt(out, len2);
						count = checksum(len2, count);
						out.write(b, 0, len2);
						count = checksumBytes(b, 0, len2, count);
						list = record.getData();
						int dataLen = 5 * list.size();

						if (dataLen > b.length) {
							b = new byte[dataLen + 1];
						}

						int nDataLen = macroManager.encodeWithMapper(list, b, 0);
						writeInt(out, nDataLen);
						count = checksum(nDataLen, count);
						out.write(b, 0, nDataLen);
						count = checksumBytes(b, 0, nDataLen, count);

						int size = list.size();
						writeInt(out, size);
						count = checksum(size, count);

						for (int c = 0; c < size; c++) {
							KeyEventRecord event = (KeyEventRecord) list.get(c);
							writeInt(out, event.delay);
							count = checksum(event.delay, count);
						}
					}

					// The final integer is the running checksum that importMacros compares.
					writeInt(out, count);
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Hotkey capture layout: the list actions are disabled and Save, Cancel and Clear are moved
	 * into a column at x 370.
	 */
	public void showSetHotkeyMode() {
		this.selectionState = 0;
		playButton.setVisible(true);
		playOptionsButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);
		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setEnabled(false);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		editButton.setEnabled(false);
		this.resetButton.setVisible(false);
		saveButton.setLocation(370, 205);
		cancelButton.setLocation(370, 237);
		clearButton.setLocation(370, 269);
		cancelButton.setVisible(true);
		saveButton.setVisible(true);
		clearButton.setVisible(true);
		this.statusLabel.setText("Set HotKey....");
	}

	/**
	 * Hotkey list layout: single selection, only Set Hotkey and Reset usable, searching disabled,
	 * and Save, Cancel and Record returned to their normal commands.
	 */
	public void showHotkeyMode() {
		macroTable.setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		this.selectionState = 0;
		saveButton.setActionCommand("Save");
		cancelButton.setActionCommand("Cancel");
		recordButton.setActionCommand("Record");
		this.playButton.setVisible(true);
		this.playOptionsButton.setVisible(true);

		this.recordButton.setVisible(true);

		this.addButton.setVisible(true);
		this.deleteButton.setVisible(true);
		this.editButton.setVisible(true);
		this.setHotkeyButton.setVisible(true);
		this.importButton.setVisible(true);
		this.exportButton.setVisible(true);
		this.playButton.setEnabled(false);
		this.playOptionsButton.setEnabled(false);

		this.recordButton.setEnabled(false);

		this.addButton.setEnabled(false);
		this.deleteButton.setEnabled(false);
		this.editButton.setEnabled(false);
		this.setHotkeyButton.setEnabled(true);

		this.importButton.setEnabled(false);
		this.exportButton.setEnabled(false);

		this.stopButton.setVisible(false);
		this.pauseButton.setVisible(false);
		this.hideWindowButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.moveUpButton.setVisible(false);
		this.moveDownButton.setVisible(false);
		this.continueButton.setVisible(false);
		this.removeButton.setVisible(false);
		this.insertButton.setVisible(false);
		this.resetButton.setVisible(true);
		this.searchButton.setEnabled(false);
		this.byNameRadio.setEnabled(false);
		this.byKeyRadio.setEnabled(false);
		this.searchLabel.setEnabled(false);
		this.searchField.setEnabled(false);
		this.statusLabel.setText("");
	}

	/**
	 * User list layout: multiple selection so several rows can be deleted at once, all list
	 * actions and search enabled, and command names reset after edit mode.
	 */
	public void showMacroMode() {
		macroTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		if (selectionState > 0) {
		}
		selectionState = 0;
		saveButton.setActionCommand("Save");
		cancelButton.setActionCommand("Cancel");
		recordButton.setActionCommand("Record");
		cancelButton.setLocation(370, 150);
		this.statusLabel.setText("");
		playButton.setVisible(true);
		playOptionsButton.setVisible(true);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(true);
		importButton.setVisible(true);
		exportButton.setVisible(true);
		playButton.setEnabled(true);
		playOptionsButton.setEnabled(true);
		recordButton.setEnabled(true);
		addButton.setEnabled(true);
		deleteButton.setEnabled(true);
		editButton.setEnabled(true);
		setHotkeyButton.setEnabled(true);
		importButton.setEnabled(true);
		exportButton.setEnabled(true);
		stopButton.setVisible(false);
		pauseButton.setVisible(false);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		resetButton.setVisible(false);
		searchButton.setEnabled(true);
		byNameRadio.setEnabled(true);
		byKeyRadio.setEnabled(true);
		searchLabel.setEnabled(true);
		searchField.setEnabled(true);
	}

	/**
	 * Starts from the user list layout, then hides play, hotkey, import and export.
	 */
	public void showServerMode() {
		this.showMacroMode();
		playButton.setVisible(false);
		playOptionsButton.setVisible(false);
		recordButton.setVisible(true);
		addButton.setVisible(true);
		deleteButton.setVisible(true);
		editButton.setVisible(true);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);
		recordButton.setEnabled(true);
		addButton.setEnabled(true);
		deleteButton.setEnabled(true);
		editButton.setEnabled(true);
		stopButton.setVisible(false);
		pauseButton.setVisible(false);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(false);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		resetButton.setVisible(false);
		searchButton.setEnabled(true);
		byNameRadio.setEnabled(true);
		byKeyRadio.setEnabled(true);
		searchLabel.setEnabled(true);
		searchField.setEnabled(true);
	}

	/**
	 * Capture layout: the list actions are hidden and Stop, Pause and Cancel shown.
	 */
	public void showRecordingMode() {
		this.selectionState = 0;
		cancelButton.setLocation(370, 141);
		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setVisible(false);
		addButton.setVisible(false);
		deleteButton.setVisible(false);
		editButton.setVisible(false);
		setHotkeyButton.setEnabled(false);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		stopButton.setVisible(true);
		pauseButton.setVisible(true);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		insertButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		statusLabel.setText("Recording ......");
	}

	/**
	 * Edit view layout: Save, Cancel and Record are pointed at the Edit_ commands, so the same
	 * buttons take different branches until a list layout resets them.
	 */
	void showEditRecordMode() {
		saveButton.setActionCommand("Edit_Save");
		cancelButton.setActionCommand("Edit_Cancel");
		recordButton.setActionCommand("Edit_Record");
		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setVisible(true);
		addButton.setEnabled(false);
		deleteButton.setEnabled(false);
		saveButton.setLocation(370, 173);
		cancelButton.setLocation(370, 205);
		editButton.setVisible(false);
		setHotkeyButton.setVisible(false);
		importButton.setVisible(false);
		exportButton.setVisible(false);
		resetButton.setVisible(false);
		stopButton.setVisible(true);
		pauseButton.setVisible(true);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(true);
		moveUpButton.setVisible(true);
		moveDownButton.setVisible(true);
		removeButton.setVisible(true);
		insertButton.setVisible(true);
		continueButton.setVisible(false);
		clearButton.setVisible(false);
		saveButton.setVisible(true);
	}

	/**
	 * Paused layout: Continue, which sends Edit_Record, takes the place of Pause, and mode is set
	 * to 0.
	 */
	public void showPausedMode() {
		this.selectionState = 0;
		statusLabel.setText("Recording Paused......");
		mode = 0;
		cancelButton.setLocation(370, 173);
		playButton.setEnabled(true);
		playOptionsButton.setEnabled(true);
		playButton.setEnabled(false);
		playOptionsButton.setEnabled(false);
		recordButton.setVisible(false);
		addButton.setVisible(false);
		deleteButton.setVisible(false);
		editButton.setVisible(false);
		setHotkeyButton.setEnabled(false);
		importButton.setEnabled(false);
		exportButton.setEnabled(false);
		stopButton.setVisible(true);
		pauseButton.setVisible(false);
		hideWindowButton.setVisible(false);
		cancelButton.setVisible(true);
		saveButton.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeButton.setVisible(false);
		continueButton.setVisible(true);
		clearButton.setVisible(false);
	}

	/**
	 * Swaps the selected key event with its neighbour, keeping the swap only if
	 * every key release still follows its key press.
	 */
	public void moveSelected(int direction) {
		int row = this.macroTable.getSelectedRow();
		int n = row + direction;

		// Moving the first row up or the last row down does nothing.
		if ((n < 0) || (n >= macroTable.getRowCount())) {
			return;
		}

		KeyEventRecord oldRecord = (KeyEventRecord) selectedKeys.get(n);
		KeyEventRecord newRecord = (KeyEventRecord) selectedKeys.get(row);
		selectedKeys.set(n, newRecord);
		selectedKeys.set(row, oldRecord);
		Vector pressedKeyStack = new Vector();
		KeyEventRecord keyEvent;
		int i;
		int j;
		boolean success = true;

		// Walks the events in order; each release must match an earlier unmatched press with the
		// same keyCode and keyLocation, and presses still open at the end are allowed.
		for (i = 0; i < macroTable.getRowCount(); i++) {
			keyEvent = (KeyEventRecord) selectedKeys.get(i);

			// 32769 is the kind recordKey stores for KEY_PRESSED; every other kind is treated as a
			// release.
			if (keyEvent.kind == 32769) {
				pressedKeyStack.add(keyEvent);
			} else {
				boolean match = false;

				for (j = 0; j < pressedKeyStack.size(); j++) {
					KeyEventRecord temp = (KeyEventRecord) pressedKeyStack
							.get(j);

					if ((temp.kind == 32769)
							&& (keyEvent.keyCode == temp.keyCode)
							&& (keyEvent.keyLocation == temp.keyLocation)) {

						match = true;
						pressedKeyStack.remove(temp);
						break;
					}
				}

				if (!match) {
					success = false;
				}
			}
		}

		// Example: [A press, A release, B press] with row 1 moved up gives [A release, A press, B
		// press]; the release finds no press, so the swap is undone.
		if (!success) {
			selectedKeys.set(n, oldRecord);
			selectedKeys.set(row, newRecord);
			return;
		}

		selectedKeys.set(n, newRecord);
		selectedKeys.set(row, oldRecord);
		tableModel.fireTableDataChanged();
		// The selection follows the moved event.
		macroTable.setRowSelectionInterval(n, n);
	}

	/**
	 * Filters the table by the search text: type 0 searches names and type 1 searches keys.
	 */
	public void searchMacros() {
		String searchString = searchField.getText();
		int type = 0;

		if (byKeyRadio.isSelected()) {
			type = 1;
		}

		tableModel.search(type, searchString);
	}

	/**
	 * Captures one key event into selectedKeys; used only in record state 0, because state 2
	 * captures raw bytes through appendKeyBytes.
	 */
	void recordKey(KeyEvent evt) {
		if (getRecordState() != 0) {
			return;
		}

		if (selectedKeys != null) {
			int n;

			if (selectedMacro.getKeys() == selectedKeys) {
				n = selectedMacro.kind;
			} else {
				n = selectedMacro.index;
			}

			KeyEventRecord keyRecord = new KeyEventRecord();

			// Presses are stored with kind 32769 and any other event with kind 32770.
			if (evt.getID() == KeyEvent.KEY_PRESSED) {
				keyRecord.kind = 32769;
			} else {
				keyRecord.kind = 32770;
			}

			int keycode = evt.getKeyCode();
			keyRecord.keyCode = keycode;
			keyRecord.keyLocation = evt.getKeyLocation();
			// Delay in milliseconds since the previous capture: with a start at 1000, a press at
			// 1250 stores 250 and a release at 1330 stores 80.
			keyRecord.delay = (int) (System.currentTimeMillis() - recordStartTime);
			recordStartTime = System.currentTimeMillis();
			KeyEventRecord last = null;

			if (selectedKeys.size() > 0) {
				last = (KeyEventRecord) selectedKeys.get(selectedKeys.size() - 1);
			}

			// An event that isSameAs reports equal to the last stored one is dropped, but the
			// clock has already moved on.
			if (keyRecord.isSameAs(last)) {
				return;
			}

			selectedKeys.add(keyRecord);
			keyTableModel.fireTableDataChanged();
			// Consumed so the table does not also act on the key.
			evt.consume();
		}
	}

	/**
	 * Plays the selected row's macro with the given play type; with no selection nothing is
	 * played. mode is 2 only for the length of the call.
	 */
	void playMacro(int type) {
		mode = 2;
		int row = macroTable.getSelectedRow();
		int rowIndex = tableModel.toModelIndex(row);

		if (rowIndex >= 0) {
			this.macroManager.playMacro(dialog, type, rowIndex);
		}

		mode = 0;
	}

	/**
	 * System list columns: only model columns 2 and 4.
	 */
	public void setDefaultColumns(JTable table) {
		int i;

		for (i = 0; i < MacroModFrame.visibleColumns.length; i++) {
			MacroModFrame.visibleColumns[i] = false;
		}

		MacroModFrame.visibleColumns[2] = true;
		MacroModFrame.visibleColumns[4] = true;
		applyColumns(table, MacroModFrame.visibleColumns);
	}

	/**
	 * Rebuilds the table's columns from the flags, keeping model index i for each shown column and
	 * choosing its renderer and editor by index.
	 */
	private void applyColumns(JTable table, boolean[] columns) {

		if (table.getColumnModel().getColumnCount() > 0) {
			int count = table.getColumnModel().getColumnCount();
			for (; count > 0; count--) {
				table.removeColumn(table.getColumnModel().getColumn(count - 1));
			}
		}

		int listType = 1;

		if (this != null) {
			listType = this.listType;
		}

		for (int i = 0; i < columns.length; i++) {
			if (columns[i]) {
				TableCellRenderer renderer;

				// Column 2 gets MacroCellRenderer in the user and system lists and a plain aligned
				// renderer in the hotkey list.
				if ((i == 2) && ((listType == 0) || (listType == 2))) {

					renderer = new MacroCellRenderer(table, ownerId);
				} else if (i == 1) {
					renderer = new CheckBoxCellRenderer();
				} else {
					renderer = new DefaultTableCellRenderer();
					((DefaultTableCellRenderer) renderer)
							.setHorizontalAlignment(MacroTableModel.columns[i].alignment);
				}

				DefaultCellEditor editor;

				// Column 5 edits with a combo box of mode names, column 1 with a check box, and
				// the rest with a text field using LimitedDocument(32).
				if (i == 5) {
					JComboBox comboBox = new JComboBox(MacroTableModel.modeNames);
					comboBox.addItemListener(new MacroComboItemListener(this,
							comboBox));
					editor = new DefaultCellEditor(comboBox);
				} else if (i == 1) {
					editor = new DefaultCellEditor(new JCheckBox());
				} else {
					JTextField field = new JTextField();
					field.setDocument(new LimitedDocument(32));
					editor = new DefaultCellEditor(field);
				}

				TableColumn col;

				// Column 1 gets a check box header, which toggleHeaderCheck uses to set all rows
				// at once.
				if (i == 1) {
					renderer = new CheckBoxCellRenderer();
					col = new TableColumn(1, MacroTableModel.columns[1].title,
							renderer, editor);
					col.setHeaderRenderer(new CheckBoxHeaderRenderer());
				} else {
					col = new TableColumn(i, MacroTableModel.columns[i].title,
							renderer, editor);
				}

				table.addColumn(col);
			}
		}
	}

	/**
	 * start is inclusive and end exclusive, with end capped at 6: (2, 6) shows columns 2 to 5 and
	 * (1, 4) shows 1 to 3.
	 */
	public void setColumnRange(JTable table, int start, int end) {
		if (end > MacroModFrame.visibleColumns.length) {
			end = MacroModFrame.visibleColumns.length;
		}

		int j;

		for (j = 0; j < MacroModFrame.visibleColumns.length; j++) {
			MacroModFrame.visibleColumns[j] = false;
		}

		for (j = start; j < end; j++) {
			MacroModFrame.visibleColumns[j] = true;
		}

		this.applyColumns(table, MacroModFrame.visibleColumns);
	}

	/**
	 * A click on view column 0 of the header flips the check box header and writes the new value
	 * into model column 1 of every row; in the hotkey list view column 0 is model column 1.
	 */
	public static void toggleHeaderCheck(final JTable table, final MouseEvent evt) {
		int col = table.getColumnModel().getColumnIndexAtX(evt.getX());

		if (col == 0) {
			CheckBoxHeaderRenderer renderer = (CheckBoxHeaderRenderer) table.getColumnModel().getColumn(col).getHeaderRenderer();

			if (renderer == null) {
				return;
			}

			Boolean b = new Boolean(renderer.toggleSelected());
			MacroTableModel model = (MacroTableModel) table.getModel();

			for (int i = 0; i < model.getRowCount(); i++) {
				model.setValueAt(b, i, 1);
			}

			model.fireTableDataChanged();
		}

		// The header is redrawn after any click so the check box shows its new state.
		table.getTableHeader().resizeAndRepaint();
	}

	public static void showConflictError(final JDialog dialog,
			final MacroRecord macro) {
		JOptionPane.showMessageDialog(dialog, "Macro "
				+ macro.name + "'s hotkey "
				+ macro.getKeyString() + " conflict with others",
				"Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showError(String error) {
		JOptionPane
				.showMessageDialog(dialog, error, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void refreshTable() {
		tableModel.fireTableDataChanged();
	}

	/**
	 * Applies a received step: flag 0 fills the system list from V1 chunks and any other flag
	 * fills the user list from V2 chunks. Type 3 replaces the list, type 0 appends to it.
	 */
	public void applyMacroRequest(MacroStep s) {
		if (s == null) {
			return;
		}

		conflictNames.clear();

		if (s.flag == 0) {
			Vector imported = MacroManager.getInstance().getImportedMacros();

			if (s.type == 3) {
				imported.clear();

				for (int i = 0; i < s.chunks.size(); i++) {
					MacroRecord r = ((MacroRecordV1) s.chunks.get(i)).getMacro();

					// Only macros whose type equals the current record state are kept; the names
					// of the others go into conflictNames.
					if (r.type == this.getRecordState()) {
						imported.add(r);
					} else {
						conflictNames.add(r.name);
					}
				}
			} else if (s.type == 0) {
				for (int i = 0; i < s.chunks.size(); i++) {
					MacroRecord r = ((MacroRecordV1) s.chunks.get(i)).getMacro();

					if (r.type == this.getRecordState()) {
						imported.add(r);
					}
					// For a system list append, each received name goes into conflictNames, kept
					// or not.
					conflictNames.add(r.name);
				}

			}

			if (aten.client.PortMenu.instance != null) aten.client.PortMenu.instance.updateSystemMacro();
		} else {
			Vector userMacros = MacroManager.getInstance().getUserMacros();

			if (s.type == 3) {
				userMacros.clear();

				for (int i = 0; i < s.chunks.size(); i++) {
					MacroRecord r = ((MacroRecordV2) s.chunks.get(i)).getMacro();

					if (r.type == getRecordState()) {
						userMacros.add(r);
					} else {
						conflictNames.add(r.name);
					}

				}
			} else if (s.type == 0) {
				for (int i = 0; i < s.chunks.size(); i++) {
					MacroRecord r = ((MacroRecordV2) s.chunks.get(i)).getMacro();

					if (r.type == getRecordState()) {
						userMacros.add(r);
					} else {
						conflictNames.add(r.name);
					}
				}
			}
			// After user macros change, the manager rebuilds its events; system changes instead
			// update PortMenu when it exists.
			MacroManager.getInstance().rebuildEvents();
		}

		// The search runs again so a filtered view reflects the new data.
		refreshTable();
		searchMacros();
	}

	/**
	 * Asks DeviceClientManager for the macro list of a version (0 system, 1 user) and applies the
	 * returned step at once; errors are printed and the list stays as it was.
	 */
	public void sendCommand(byte version) {
		ConnectionHandler controller = VideoWallController.getInstance();
		byte[] data = new byte[17];
		byte[] sendBytes = new byte[8];
		controller.getSessionInfo(data, sendBytes);
		data[16] = version;

		try {
			Object macro = aten.CC2000Agent.DeviceClientManager.getInstance()
					.buildMacro(version);
			applyMacroRequest((MacroStep) macro);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the record at a view row, using version 0 for the system list and 1 otherwise; a
	 * negative model index sends nothing.
	 */
	public void sendMacroRow(int row) {
		int rowIndex = tableModel.toModelIndex(row);
		if (rowIndex < 0) {
			return;
		}

		Vector list = activeList;
		MacroRecord record = (MacroRecord) list.get(rowIndex);

		if (record == null) {
			return;
		}

		int version = 1;

		if (listType == 2) {
			version = 0;
		}

		sendMacro(record, (byte) version);
	}

	/**
	 * Sends the macro just recorded, for both a new macro (recordMode 0) and an existing one (2).
	 */
	private void sendMacroCommandHelper() {
		int version = 1;

		if (listType == 2) {
			version = 0;
		}

		if (recordMode == 2) {
			sendMacro(selectedMacro, (byte) version);
		} else if (recordMode == 0) {
			sendMacro(selectedMacro, (byte) version);
		}
	}

	/**
	 * Sets the selected macro's mode and sends it; only the user and system lists take part, and
	 * mode values other than 0 and 1 leave the record's mode as it is but still send.
	 */
	final void setRowMode(int mode) {
		if (listType != 0 && listType != 2) {
			return;
		}

		int row = macroTable.getSelectedRow();

		if (row < 0) {
			return;
		}

		int ui_index = tableModel.toModelIndex(row);
		// With no valid model index, selectedMacro keeps whatever record was set before.
		if (ui_index >= 0) {
			selectedMacro = (MacroRecord) activeList.get(ui_index);
		}

		if (selectedMacro == null) {
			return;
		}

		if (mode == 0 || mode == 1) {
			selectedMacro.mode = mode;
		}

		if (listType == 0) {
			sendMacro(selectedMacro, (byte) 1);
		} else if (listType == 2) {
			sendMacro(selectedMacro, (byte) 0);
		}
	}

	/**
	 * Uses operation 0 when record.count is 0 and 2 otherwise; deletes use 1 through
	 * removeSelectedMacros.
	 */
	private void sendMacro(MacroRecord record, byte version) {
		int operation = 0;

		if (record.count != 0) {
			operation = 2;
		}

		sendMacroRequest(record, version, (byte) operation);
	}

	/**
	 * Wraps one record in a single-chunk step: a V1 chunk with flag 0 for version 0, otherwise a
	 * V2 chunk with flag 1, each built with record.count.
	 */
	public void sendMacroRequest(MacroRecord record, byte version, byte operation) {
		MacroStep s = new MacroStep();

		if (version == 0) {
			s.type = operation;
			s.flag = 0;
			s.chunks = new Vector();
			MacroRecordV1 mr1 = new MacroRecordV1(record.count);
			mr1.setMacro(record);
			s.chunks.add(mr1);
		} else {
			s.type = operation;
			s.flag = 1;
			s.chunks = new Vector();
			MacroRecordV2 mr2 = new MacroRecordV2(record.count);
			mr2.setMacro(record);
			s.chunks.add(mr2);
		}

		try {
			aten.CC2000Agent.DeviceClientManager.getInstance().runMacro(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
	}

	@Override
	public void tableChanged(TableModelEvent evt) {

		int firstRow = evt.getFirstRow(), lastRow = evt.getLastRow(), colIndex = evt
				.getColumn();
		switch (evt.getType()) {
		case TableModelEvent.UPDATE:
			if (firstRow == -1 || lastRow >= 2000) {
				break;
			}
			int row;
			for (row = firstRow; row <= lastRow; row++) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The bytes in keyBuffer stay, but a length of 0 means none of them are used again.
	 */
	private void resetKeyBuffer() {
		recordingKeys = 0;
		keyBufferLength = 0;
	}

	/**
	 * Appends the captured bytes to the macro's data as one byte array; acts only in record state
	 * 2 while recordingKeys is set.
	 */
	private void storeKeyBuffer() {
		if (getRecordState() != 2) {
			return;
		}

		if (recordingKeys == 0) {
			return;
		}

		// When no bytes were captured, bfr stays null and that null is appended.
		byte[] bfr = null;

		if (keyBufferLength > 0) {
			bfr = new byte[keyBufferLength];
			System.arraycopy(keyBuffer, 0, bfr, 0, keyBufferLength);
		}

		selectedMacro.data.add(bfr);
		// Resetting clears recordingKeys, so a second call stores nothing.
		resetKeyBuffer();
	}

	/**
	 * Same setup as the Record branch in handleAction, except that it also turns on byte capture
	 * and starts with an empty key buffer.
	 */
	private void startKeyRecording() {
		if (recorderWindow == null) {
			recorderWindow = new MacroToolBar(recorderListener);
		}

		int row = macroTable.getSelectedRow();

		if (row < 0) {
			this.addMacro();
			row = macroTable.getSelectedRow();
			recordMode = 0;
		} else {
			recordMode = 2;
		}

		int index = tableModel.toModelIndex(row);

		if (index >= 0) {
			selectedMacro = (MacroRecord) activeList.get(index);
			selectedKeys = selectedMacro.getData();

			savedKeys = new Vector(selectedKeys);
			selectedKeys.clear();
			recorderWindow.setToolBarVisible(true);
			recorderWindow.setTitle("MacroKey");
			recorderWindow.recordButton.setText("Pause");
			recorderWindow.showButton.setText("Show");
			setVisible(false);
			recordingKeys = 1;
			keyBufferLength = 0;
			recordStartTime = System.currentTimeMillis();
		}

		if (listType == 2) {
			modified = true;
		}

		macroManager.setEventsEnabled(false);
		aten.OSDToolBar.ToolBarDialog.restoreFocus();
	}

	public void updateSystemMacrosRadio() {
		// The system macro tab is disabled in record state 2 and enabled otherwise.
		if (getRecordState() == 2) {
			systemMacrosRadio.setEnabled(false);
		} else {
			systemMacrosRadio.setEnabled(true);
		}
	}

	/**
	 * Returns 2 only when AppState.deviceType is 100 or 101, and 0 otherwise.
	 */
	public int getRecordState() {
		if (AppState.deviceType != 101 && AppState.deviceType != 100) {
			return 0;
		}

		return 2;
	}

	/**
	 * Adds raw key bytes while recording; a chunk that would not fit is dropped whole, so with 250
	 * bytes held a 10-byte chunk is ignored.
	 */
	public void appendKeyBytes(byte[] keys) {
		if (recordingKeys == 0) {
			return;
		}

		if ((keyBufferLength + keys.length) > keyBuffer.length) {
			return;
		}

		System.arraycopy(keys, 0, keyBuffer, keyBufferLength, keys.length);
		keyBufferLength += keys.length;
	}
}
