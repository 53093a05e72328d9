/*
 * Mouse-motion listener that tests each move against the toolbar's bounds and visibility and the
 * toggle button's visibility.
 */
package aten.component;

import aten.OSDToolBar.OSDToolBar;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class FrameHoverListener extends MouseMotionAdapter {
	final FrameManager frameManager;

	FrameHoverListener(FrameManager frameManager) {
		super();
		this.frameManager = frameManager;
	}

	public void mouseMoved(MouseEvent e) {
		Point p = e.getPoint();
		// The null test comes first, so the other toolbar calls are skipped when no toolbar
		// exists.
		if (frameManager.toolBar == null || frameManager.toolBar.isVisible()
				|| !frameManager.toolBar.getBounds().contains(p)
				|| OSDToolBar.toggleButton.isVisible())
			;

	}

}
