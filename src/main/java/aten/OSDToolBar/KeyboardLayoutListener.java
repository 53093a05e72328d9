/*
 * Reacts to the layout selector. It chooses the dialog width from the selected index and the
 * expanded flag, records altLayout for later toggles, resizes the dialog and refocuses the key
 * panel.
 */
package aten.OSDToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeyboardLayoutListener implements ActionListener {
    final OnScreenKeyboard K;

    KeyboardLayoutListener(OnScreenKeyboard K) {
        this.K = K;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int ofs = K.keyPanel.layoutSelector.getSelectedIndex();
        int newWidth = K.narrowWidth;

        // Index 1 picks the alternate widths, which are 54 px wider (477 vs 423 collapsed, 693 vs
        // 639 expanded); any other index uses the standard widths.
        if (ofs == 1) {
            if (K.expanded == true) {
                newWidth = K.wideWidthAlt;
            } else {
                newWidth = K.narrowWidthAlt;
            }
            K.altLayout = true;
        } else {
            if (K.expanded == true) {
                newWidth = K.wideWidth;
            } else {
                newWidth = K.narrowWidth;
            }
            K.altLayout = false;
        }
        K.dialog.setSize(newWidth, K.height);
        K.keyPanel.requestFocus();
    }
}
