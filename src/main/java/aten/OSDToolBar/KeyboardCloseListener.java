/*
 * Handles the dialog's close box, which the dialog itself ignores (DO_NOTHING_ON_CLOSE). It resets
 * the key panel, hides the dialog and refocuses AppSettings.component when that is set.
 */
package aten.OSDToolBar;

import aten.core.AppSettings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class KeyboardCloseListener extends WindowAdapter {
    final OnScreenKeyboard K;

    KeyboardCloseListener(OnScreenKeyboard K) {
        this.K = K;
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        K.keyPanel.reset();
        K.dialog.setVisible(false);
        if (AppSettings.component != null) {
            AppSettings.component.requestFocusInWindow();
        }
    }
}
