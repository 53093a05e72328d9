/*
 * Each action event closes the MacroSaveDialog passed in, through its close method, without saving
 * anything.
 */
package aten.Macro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MacroCancelListener
    implements ActionListener {
    final MacroSaveDialog dialog;

    MacroCancelListener(MacroSaveDialog cd) {
        dialog = cd;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.close();
    }

}
