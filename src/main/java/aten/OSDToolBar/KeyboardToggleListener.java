/*
 * Listens for clicks on the expand toggle; each click calls toggleExpanded, which switches between
 * the collapsed and expanded widths.
 */
package aten.OSDToolBar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class KeyboardToggleListener extends MouseAdapter {
    final OnScreenKeyboard K;

    KeyboardToggleListener(OnScreenKeyboard K) {
        this.K = K;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        K.toggleExpanded();
    }
}
