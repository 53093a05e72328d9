package aten.Macro;

import com.jalvoro.javaclient.MacroManager;

import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Rows of a MacroRecord list: number, enable/select check, name, hotkey, content and play mode.
 * A search keeps only the rows whose name or hotkey text contains the search text; view rows map
 * to list indices through toModelIndex. Column names are shared by every instance.
 */
public class MacroTableModel extends AbstractTableModel {

	/**
	 * title is the column's initial width, name its header text.
	 */
	static class Column {
		String name;
		final int title;
		final int alignment;

		Column(String name, int width, int alignment) {
			this.name = name;
			title = width;
			this.alignment = alignment;
		}
	}

	static Column[] columns = { new Column("No.", 30, SwingConstants.CENTER),
			new Column("Enable", 60, SwingConstants.CENTER),
			new Column("Name", 110, SwingConstants.LEFT),
			new Column("Hotkey", 100, SwingConstants.LEFT),
			new Column("Macro", 120, SwingConstants.LEFT),
			new Column("Play Mode", 130, SwingConstants.LEFT) };

	static Object[] modeNames = { "Play Without wait", "Play With Time Control" };

	final MacroModFrame frame;
	Vector list = new Vector();
	boolean macroMode = false;
	int searchType = 0;
	String searchText = "";
	Vector rows = new Vector();

	public MacroTableModel(MacroModFrame frame) {
		this.frame = frame;
	}

	public void setMacroList(Vector list) {
		this.list = list;
		fireTableDataChanged();
	}

	public void setData(Vector data) {
		setMacroList(data);
	}

	public void setMacroMode(boolean mode) {
		macroMode = mode;
	}

	public void setColumnName(int column, String name) {
		columns[column].name = name;
	}

	/**
	 * type 0 searches by name, 1 by hotkey text; an empty text shows every row.
	 */
	public void search(int type, String text) {
		searchType = type;
		searchText = text;
		fireTableDataChanged();
	}

	public int toModelIndex(int viewRow) {
		if (viewRow < 0 || viewRow >= rows.size()) {
			return -1;
		}
		return ((Integer) rows.get(viewRow)).intValue();
	}

	@Override
	public void fireTableChanged(TableModelEvent e) {
		rows.clear();
		String text = searchText.toLowerCase();

		for (int i = 0; i < list.size(); i++) {
			MacroRecord r = (MacroRecord) list.get(i);
			String s = (searchType == 0) ? r.getName() : r.getKeyString();

			if (s != null && s.toLowerCase().indexOf(text) >= 0) {
				rows.add(Integer.valueOf(i));
			}
		}
		super.fireTableChanged(e);
	}

	MacroRecord getRecord(int row) {
		return (MacroRecord) list.get(toModelIndex(row));
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column].name;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 1 || (macroMode && (column == 2 || column == 5));
	}

	public Object getValueAt(int row, int column) {
		MacroRecord r = getRecord(row);

		switch (column) {
		case 0:
			return Integer.valueOf(row + 1);
		case 1:
			return Boolean.valueOf(r.getState() != 0);
		case 2:
			return r.getName();
		case 3:
			return r.getKeyString();
		case 4:
			return r.getDataString();
		default:
			return modeNames[r.mode == 1 ? 1 : 0];
		}
	}

	/**
	 * A name already used by another macro of the list is refused with an error.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		MacroRecord r = getRecord(row);

		if (column == 1) {
			r.setState(((Boolean) value).booleanValue() ? 1 : 0, true);
		} else if (column == 2) {
			if (MacroManager.getInstance().hasDuplicateName(list, r, value.toString())) {
				frame.showError("Macro name " + value + " already exists");
				return;
			}
			r.name = value.toString();
		} else if (column == 5) {
			r.setMode(value == modeNames[1] ? 1 : 0);
		}
		fireTableRowsUpdated(row, row);
	}
}
