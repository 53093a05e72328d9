/*
 * Draws a table column header as a check box showing the header text, with a raised bevel border,
 * enabled only while the table has rows. Each time it draws, it records in a field whether every
 * row of that column holds Boolean true. toggleSelected flips the box's own checked state instead
 * and returns the result.
 */
package aten.Macro;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableCellRenderer;

class CheckBoxHeaderRenderer
    extends DefaultTableCellRenderer {
    private JCheckBox checkBox = new JCheckBox();
    private boolean selected = false;

    public CheckBoxHeaderRenderer() {
    }

    /**
     * Scans the rows top to bottom and stops at the first value that is false, null or not a
     * Boolean, returning false. A model with zero rows returns true. The row count comes from the
     * model, while the values come from the table view.
     */
    private boolean isColumnAllChecked(int col, JTable table) {
        boolean flag = true;
        int l = table.getModel().getRowCount();
        int i = 0;
        while (i < l) {
            Object value = table.getValueAt(i, col);
            if (value instanceof Boolean) {
                if (flag != ( (Boolean) value).booleanValue()) {
                    flag = false;
                    break;
                }
            } else {
                flag = false;
                break;
            }
            i++;
        }
        return flag;
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object val,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int col) {

        selected = isColumnAllChecked(col, table);
        // The header value must be a String or null, or this cast throws a ClassCastException.
        checkBox.setText( (String) val);
        checkBox.setBorder(BorderFactory.createBevelBorder(BevelBorder.
            RAISED));
        checkBox.setBorderPainted(true);
        checkBox.setHorizontalTextPosition(JCheckBox.RIGHT);
        checkBox.setHorizontalAlignment(LEFT);
        // With zero rows the header box is drawn disabled, so there is nothing to toggle.
        checkBox.setEnabled(table.getRowCount() > 0);
        return checkBox;
    }

    /**
     * The new state is the opposite of the box's current checked state, not of the field set while
     * drawing. It is stored in both.
     */
    public boolean toggleSelected() {
        selected = !checkBox.isSelected();
        checkBox.setSelected(selected);
        return selected;
    }
}
