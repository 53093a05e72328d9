package com.jalvoro.javaclient;

import javax.swing.table.AbstractTableModel;

/**
 * The virtual media dialog's list: write flag (mode bit 0, editable when the medium can be
 * written), device type and path.
 */
class VMTableModel extends AbstractTableModel {
    final VirtualMediaDialog dialog;

    VMTableModel(VirtualMediaDialog dialog) {
        this.dialog = dialog;
    }

    public int getRowCount() {
        return dialog.dataList == null ? 0 : dialog.dataList.size();
    }

    public int getColumnCount() {
        return dialog.columnNames.length;
    }

    public String getColumnName(int column) {
        return dialog.columnNames[column];
    }

    public Object getValueAt(int row, int column) {
        VMData vmd = (VMData) dialog.dataList.get(row);
        if (column == 0) {
            return Boolean.valueOf((vmd.mode & 1) != 0);
        }
        return column == 1 ? VMBean.getDriveTypeName(vmd.type) : vmd.path;
    }

    public boolean isCellEditable(int row, int column) {
        return column == 0 && ((VMData) dialog.dataList.get(row)).able2Write;
    }

    public void setValueAt(Object value, int row, int column) {
        VMData vmd = (VMData) dialog.dataList.get(row);
        vmd.mode = ((Boolean) value).booleanValue() ? vmd.mode | 1 : vmd.mode & ~1;
    }
}
