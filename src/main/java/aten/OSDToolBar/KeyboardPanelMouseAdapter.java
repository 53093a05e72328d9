/*
 * Routes presses, releases and exits on the key panel to ToolBarDialog's handlers, with
 * handleMouse getting true for press and false for release. After entry, press and release, focus
 * is put back through the static restoreFocus.
 */
package aten.OSDToolBar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class KeyboardPanelMouseAdapter extends MouseAdapter {
    final ToolBarDialog T;

    KeyboardPanelMouseAdapter(ToolBarDialog T) {
        this.T = T;
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
        evt.consume();
        ToolBarDialog.restoreFocus();
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        T.handleMouse(evt, true);
        ToolBarDialog.restoreFocus();
    }

    @Override
    public void mouseExited(MouseEvent evt) {
        T.handleMouseExit(evt);
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        T.handleMouse(evt, false);
        ToolBarDialog.restoreFocus();
    }
}
