package com.jalvoro.javaclient;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the write flag as a labelled checkbox, greyed where the row cannot be written.
 */
class WriteModeRenderer extends JCheckBox implements TableCellRenderer {

    WriteModeRenderer(String label) {
        super(label);
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        setSelected(Boolean.TRUE.equals(value));
        setEnabled(table.isCellEditable(row, column));
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setFont(table.getFont());
        return this;
    }
}
