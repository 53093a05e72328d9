package aten.Macro;

import com.jalvoro.javaclient.KeyEventRecord;
import com.jalvoro.javaclient.MacroManager;

import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Rows are the key events of the macro being edited: key name, press or release, and the delay
 * in ms before the event.
 */
public class KeyTableModel extends AbstractTableModel {

	static MacroTableModel.Column[] columns = {
			new MacroTableModel.Column("Key", 150, SwingConstants.LEFT),
			new MacroTableModel.Column("Action", 100, SwingConstants.LEFT),
			new MacroTableModel.Column("Delay (ms)", 100, SwingConstants.LEFT) };

	Vector keys = new Vector();

	public void setKeys(Vector keys) {
		this.keys = keys;
		fireTableDataChanged();
	}

	public int getRowCount() {
		return keys.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column].name;
	}

	public Object getValueAt(int row, int column) {
		KeyEventRecord k = (KeyEventRecord) keys.get(row);

		if (column == 0) {
			return MacroManager.getKeyName(k.keyCode);
		} else if (column == 1) {
			return (k.kind == 32769) ? "Press" : "Release";
		}
		return Integer.valueOf(k.delay);
	}
}
