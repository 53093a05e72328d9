/*
 * Runnable that fires the button's action for one captured click, then repaints the button's
 * grandparent container; the hover handler starts it on a new thread.
 */
package aten.OSDToolBar;

import java.awt.event.MouseEvent;

class ButtonClickTask implements Runnable {
    final MouseEvent evt;
    final ButtonHoverHandler handler;

    ButtonClickTask(final ButtonHoverHandler h, final MouseEvent evt) {
        handler = h;
        this.evt = evt;
    }

    @Override
    public void run() {
        handler.button.fireAction(evt);
        handler.button.getParent().getParent().repaint();
    }
}
