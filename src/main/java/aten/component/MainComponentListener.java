package aten.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class MainComponentListener extends ComponentAdapter {
	final FrameManager frameManager;

	MainComponentListener(FrameManager frameManager) {
		super();
		this.frameManager = frameManager;
	}

	/**
	 * Keeps the status window at rootFrame's location whenever rootFrame moves.
	 */
	public void componentMoved(ComponentEvent e) {
		frameManager.mainFrame.setLocation(frameManager.rootFrame.getLocation());
	}
}
