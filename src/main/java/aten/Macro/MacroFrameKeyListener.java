/*
 * Passes key presses and releases to the frame's recordKey, but only while the frame's mode is 1
 * and the event did not come from the frame's dialog. keyTyped does nothing, so recording sees
 * only the down and up events of each key.
 */
package aten.Macro;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class MacroFrameKeyListener
    implements KeyListener {
    final MacroModFrame frame;

    MacroFrameKeyListener(MacroModFrame f) {
        frame = f;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getSource() != frame.dialog) {
            if (frame.mode == 1) {
                frame.recordKey(e);
            }
        }
    }

    public void keyReleased(KeyEvent e) {
        if (e.getSource() != frame.dialog) {
            if (frame.mode == 1) {
                frame.recordKey(e);
            }
        }
    }

    public void keyTyped(KeyEvent e) {

    }
}
