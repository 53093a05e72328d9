/*
 * Passes every mouse click on the header to MacroModFrame.toggleHeaderCheck with the save dialog's
 * table.
 */
package aten.Macro;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableHeaderMouseListener
    extends MouseAdapter {
    final MacroSaveDialog dialog;

    TableHeaderMouseListener(MacroSaveDialog ds) {
        dialog = ds;
    }

    public void mouseClicked(MouseEvent e) {
        MacroModFrame.toggleHeaderCheck(dialog.table, e);
    }
}
