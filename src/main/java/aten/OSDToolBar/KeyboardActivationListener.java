/*
 * Added to the keyboard dialog by OnScreenKeyboard.setDialogVisible. On each activation it
 * compares the input-context locales of the owner window and the dialog, and calls
 * selectInputMethod only when they differ.
 */
package aten.OSDToolBar;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

class KeyboardActivationListener extends WindowAdapter {
    final OnScreenKeyboard K;

    KeyboardActivationListener(final OnScreenKeyboard K) {
        this.K = K;
    }

    @Override
    public void windowActivated(WindowEvent evt) {
        Component c = K.ownerWindow;

        // ownerWindow is null when the main component's root is not a Window, so there is no
        // source locale to copy.
        if (c == null) {
            return;
        }
        // Keep the keyboard's input locale in line with its owner window
        Locale lpSrc = c.getInputContext().getLocale();
        Locale lpDst = K.dialog.getInputContext().getLocale();

        if (lpDst.equals(lpSrc) == false) {
            K.dialog.getInputContext().selectInputMethod(lpSrc);
        }
    }
}
