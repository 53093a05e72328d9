/*
 * Calls the frame's closeMacroDialog whenever the window it listens to gets a closing request.
 */
package aten.Macro;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MacroFrameWindowListener
    extends WindowAdapter {
    final MacroModFrame frame;

    MacroFrameWindowListener(MacroModFrame f) {
        frame = f;
    }

    public void windowClosing(WindowEvent we) {
        frame.closeMacroDialog();
    }
}
