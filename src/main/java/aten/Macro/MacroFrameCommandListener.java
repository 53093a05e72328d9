/*
 * Passes every action event unchanged to the frame's handleRecordAction. It keeps only the frame
 * reference.
 */
package aten.Macro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MacroFrameCommandListener
    implements ActionListener {
    final MacroModFrame frame;

    MacroFrameCommandListener(MacroModFrame f) {
        frame = f;
    }

    public void actionPerformed(ActionEvent e) {
        frame.handleRecordAction(e);
    }
}
