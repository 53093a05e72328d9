/*
 * Passes every action event unchanged to the frame's handleAction. It keeps only the frame
 * reference.
 */
package aten.Macro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MacroFrameActionListener
    implements ActionListener {
    final MacroModFrame frame;

    MacroFrameActionListener(MacroModFrame f) {
        frame = f;
    }

    public void actionPerformed(ActionEvent e) {
        frame.handleAction(e);
    }
}
