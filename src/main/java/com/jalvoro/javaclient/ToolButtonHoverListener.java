package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the spec's label while hovered; does nothing for specs without an owner.
 */
class ToolButtonHoverListener extends MouseAdapter {

	final ToolButtonSpec spec;

	ToolButtonHoverListener(ToolButtonSpec spec) {
		super();
		this.spec = spec;
	}

	public void mouseEntered(MouseEvent e) {
		if (spec.owner != null)
			spec.owner.setModeLabel(spec.label, true);
	}

	public void mouseExited(MouseEvent e) {
		if (spec.owner != null)
			spec.owner.setModeLabel(spec.label, false);
	}
}
