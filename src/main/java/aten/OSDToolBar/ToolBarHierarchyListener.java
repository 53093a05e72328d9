/*
 * Whenever a hierarchy event reports a changed parent, the toolbar reattaches to that parent
 * through attachToParent. Events without a changed parent are ignored.
 */
package aten.OSDToolBar;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class ToolBarHierarchyListener implements HierarchyListener {
    final OSDToolBar toolBar;

    ToolBarHierarchyListener(OSDToolBar T) {
        toolBar = T;
    }

    @Override
    public void hierarchyChanged(HierarchyEvent evt) {
        if (evt.getChangedParent() != null) {
            toolBar.attachToParent(evt.getChangedParent());
        }
    }
}
