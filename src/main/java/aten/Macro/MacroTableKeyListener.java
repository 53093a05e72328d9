/*
 * Passes key presses and releases to the frame's recordKey while the frame's mode is 3, ignoring
 * events from the frame's dialog. After each recorded release it fires a row update for the
 * selected row so the cell repaints. With no selection (-1) nothing is fired.
 */
package aten.Macro;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class MacroTableKeyListener
    implements KeyListener {
    final MacroModFrame frame;

    MacroTableKeyListener(MacroModFrame f) {
        frame = f;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getSource() != frame.dialog) {
            if (frame.mode == 3) {
                frame.recordKey(e);
            }
        }
    }

    public void keyReleased(KeyEvent e) {
        if (e.getSource() != frame.dialog) {
            if (frame.mode == 3) {
                frame.recordKey(e);
                int row = frame.macroTable.getSelectedRow();
                if (row >= 0) {
                    frame.tableModel.fireTableRowsUpdated(row, row);
                }
            }
        }
    }

    public void keyTyped(KeyEvent e) {

    }
}
