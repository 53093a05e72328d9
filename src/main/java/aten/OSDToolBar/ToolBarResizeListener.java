/*
 * After each resize, keeps the toolbar inside the new bounds, refreshes its snap zones and clamps
 * the shared static toggle button the same way. The hotspot is updated last, so it is built from
 * the already clamped toolbar bounds.
 */
package aten.OSDToolBar;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ToolBarResizeListener extends ComponentAdapter {
    final OSDToolBar toolBar;

    ToolBarResizeListener(final OSDToolBar T) {
        toolBar = T;
    }

    @Override
    public void componentResized(ComponentEvent evt) {
        toolBar.clampCurrentLocation();
        toolBar.updateSnapZones();
        Point loc = OSDToolBar.toggleButton.getLocation();
        OSDToolBar.toggleButton.setLocation(toolBar.clampToParent(loc.x, loc.y));
        toolBar.updateHotspot(toolBar.getBounds());
    }
}
