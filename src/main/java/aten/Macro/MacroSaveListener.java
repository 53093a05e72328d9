/*
 * Calls the save dialog's saveMacros when the OK button it is attached to fires; saving ends by
 * disposing the dialog.
 */
package aten.Macro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MacroSaveListener
    implements ActionListener {
    final MacroSaveDialog dialog;

    MacroSaveListener(MacroSaveDialog md) {
        dialog = md;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.saveMacros();
    }
}
