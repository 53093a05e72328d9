/*
 * Window listener that hides frameManager.fullScreenDialog while the watched window is minimized
 * and shows it again on restore. It also shuts down DeviceClientManager when the window is closed.
 */
package aten.component;

import aten.CC2000Agent.DeviceClientManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameMinimizeListener extends WindowAdapter {
	final FrameManager frameManager;

	FrameMinimizeListener(FrameManager frameManager) {
		super();
		this.frameManager = frameManager;
	}

	public void windowClosing(WindowEvent e) {
		DeviceClientManager.getInstance().shutdown();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
		frameManager.fullScreenDialog.setVisible(true);

	}

	public void windowIconified(WindowEvent e) {
		frameManager.fullScreenDialog.setVisible(false);
	}

}
