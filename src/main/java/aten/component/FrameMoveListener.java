package aten.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FrameMoveListener extends ComponentAdapter {
	final FrameManager frameManager;

	FrameMoveListener(FrameManager frameManager) {
		super();
		this.frameManager = frameManager;
	}

	/**
	 * Keeps rootFrame at realTvFrame's location whenever the watched component moves.
	 */
	public void componentMoved(ComponentEvent e) {
		frameManager.rootFrame.setLocation(frameManager.realTvFrame
				.getLocation());
	}

}
