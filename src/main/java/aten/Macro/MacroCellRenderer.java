/*
 * Draws macro table cells in the table's colours, with a blue one-pixel border on the focused
 * cell. It also watches for edits: when a cell gains focus, it remembers that row and its text.
 * When the row is later drawn without focus (it has been left) and its text has changed, it asks
 * the MacroModFrame picked by the constructor's column argument to send that row. Two tracking
 * slots, last and prev, cover the current focused row and the one before it.
 */
package aten.Macro;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class MacroCellRenderer
    extends DefaultTableCellRenderer {
    private String lastText = "";
    private boolean wasSelected = true;
    /**
     * Starts at -2 so that no real row, and not the -1 "no row" value, matches a tracking slot
     * before the first focus.
     */
    private int lastRow = -2;
    private boolean prevWasSelected = true;
    private String prevText = "";
    private int prevRow = -2;
    private boolean prevFlag = true;
    private String prevTextCopy = "";
    JTable table = null;
    /**
     * The index passed to MacroModFrame.getInstance, which is separate from the column parameter
     * of the render call.
     */
    private int column = -1;

    public MacroCellRenderer(JTable table, int col) {
        column = col;
        this.table = table;
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column) {
        // A renderer built with a null table takes the first non-null table it is asked to draw
        // for.
        if (this.table == null) {
            if (table != null) {
                this.table = table;
            }
        }
        // On focus, the current slot moves into the prev slot, and this row with its text becomes
        // the current one. It is marked as not yet reported.
        if (hasFocus) {
            if (table == null) {
                // With no table this flushes any pending check for the old row before it is
                // overwritten.
                notifyRowChange(lastRow, column);
            }
            prevRow = lastRow;
            prevFlag = prevWasSelected;
            prevTextCopy = prevText;
            lastRow = row;
            prevWasSelected = false;
            if (table == null) {
                prevText = null;
            } else {
                prevText = value.toString();
            }
        } else { //check leaving row
            // Every unfocused draw checks whether this row is a tracked row that has just been
            // left.
            notifyRowChange(row, column);
        }

        if (table == null) {
            return this;
        }

        // lastText is updated here but never read by the code shown.
        if (lastText.compareTo(value.toString()) != 0) {
            lastText = value.toString();
        }

        Color bg = isSelected ? table.getSelectionBackground() :
            table.getBackground();
        Color fg = isSelected ? table.getSelectionForeground() :
            table.getForeground();
        setBackground(bg);
        setForeground(fg);
        setFont(table.getFont());
        setBorder(hasFocus ? BorderFactory.createLineBorder(Color.blue, 1) :
                  BorderFactory.createEmptyBorder());
        setText(value.toString());
        return this;
    }

    /**
     * Checks both tracking slots in turn, and each slot fires at most once because its flag is set
     * before the comparison. Example: row 3 gains focus holding "A" and is then edited to "B". The
     * next unfocused draw of row 3 matches lastRow with prevWasSelected false, sets the flag,
     * finds "B" differs from "A", and calls sendMacroRow(3). A null remembered text always sends.
     */
    private void notifyRowChange(int row, int col) {
        if (row == prevRow && !prevFlag) {
            prevFlag = true;
            if (table != null) {
                if (prevTextCopy == null ||
                    table.getValueAt(row,
                                     col).toString().compareTo(
                    prevTextCopy) != 0) {
                    MacroModFrame.getInstance(this.column).sendMacroRow(row);
                }
            }

        }
        if (row == lastRow && !prevWasSelected) {
            prevWasSelected = true;
            if (table != null) {
                if (prevText == null ||
                    table.getValueAt(row,
                                     col).toString().compareTo(prevText) != 0) {
                    MacroModFrame.getInstance(this.column).sendMacroRow(row);
                }
            }
        }
    }
}
