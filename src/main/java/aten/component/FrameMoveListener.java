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
	 * Keeps primaryFrame at popupFrame's location whenever the watched component moves.
	 */
	public void componentMoved(ComponentEvent e) {
		frameManager.primaryFrame.setLocation(frameManager.popupFrame
				.getLocation());
	}

}
