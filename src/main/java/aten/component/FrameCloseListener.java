/*
 * Window listener that shuts down the shared DeviceClientManager as soon as the user asks to close
 * the watched window.
 */
package aten.component;

import aten.CC2000Agent.DeviceClientManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameCloseListener extends WindowAdapter {
	final FrameManager frameManager;

	FrameCloseListener(FrameManager frameManager) {
		super();
		this.frameManager = frameManager;
	}

	public void windowClosing(WindowEvent e) {
		DeviceClientManager.getInstance().shutdown();
	}

}
