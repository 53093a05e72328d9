/*
 * After each parent resize, clamps the toolbar back inside its parent and re-applies its edge
 * snap, so a docked toolbar follows its zone.
 */
package aten.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ParentResizeListener extends ComponentAdapter
{
	final FloatingToolbar toolbar;
	
	ParentResizeListener(FloatingToolbar toolbar)
	{
		this.toolbar = toolbar;
	}

	public void componentResized(ComponentEvent e)
	{
		this.toolbar.keepOnScreen();
		this.toolbar.snapToEdge();
		if (!this.toolbar.isVisible())
		{
		}
	}
};
