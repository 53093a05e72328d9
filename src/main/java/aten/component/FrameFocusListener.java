/*
 * Window listener that shuts down DeviceClientManager on close and, on deactivation, checks
 * rootFrame's minimized state and the pointer position against rootFrame's bounds.
 */
package aten.component;

import aten.CC2000Agent.DeviceClientManager;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class FrameFocusListener extends WindowAdapter {
	final FrameManager frameManager;

	FrameFocusListener(FrameManager frameManager) {
		super();
		this.frameManager = frameManager;
	}

	public void windowClosing(WindowEvent e) {
		DeviceClientManager.getInstance().shutdown();
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Returns early when the ICONIFIED bit is set; otherwise compares the pointer with rootFrame's
	 * bounds, edges inclusive, so a pointer at x = bounds.x + width still counts as inside.
	 */
	public void windowDeactivated(WindowEvent e) {
		int stateBits = frameManager.rootFrame.getExtendedState();
		int minVal = JFrame.ICONIFIED;

		int minMask = stateBits & minVal;

		if (minMask != 0)
			return;

		Point pt = MouseInfo.getPointerInfo().getLocation();
		Rectangle bounds = frameManager.rootFrame.getBounds();

		if (pt.x < bounds.x || pt.y < bounds.y)
			return;

		if (pt.x > (bounds.x + bounds.width)
				|| pt.y > (bounds.y + bounds.height))
			return;
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

}
