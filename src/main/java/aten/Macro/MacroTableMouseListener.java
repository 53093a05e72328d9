/*
 * Passes every mouse click on the frame's macro table to MacroModFrame.toggleHeaderCheck, together
 * with that table.
 */
package aten.Macro;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MacroTableMouseListener
    extends MouseAdapter {

    final MacroModFrame frame;

    MacroTableMouseListener(MacroModFrame f) {
        frame = f;
    }

    public void mouseClicked(MouseEvent e) {
        MacroModFrame.toggleHeaderCheck(frame.macroTable, e);
    }
}
