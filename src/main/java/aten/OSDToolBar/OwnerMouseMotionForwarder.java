/*
 * Passes each mouse-move event to its ToolBarDialog's handleMouseMove. Drags are not forwarded,
 * since only mouseMoved is overridden.
 */
package aten.OSDToolBar;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

// mouse motion forwarder
class OwnerMouseMotionForwarder extends MouseMotionAdapter{
    final ToolBarDialog owner;

    OwnerMouseMotionForwarder(final ToolBarDialog dialog) {
        super();
        owner = dialog;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        owner.handleMouseMove(e);
    }
}
