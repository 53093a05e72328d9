/*
 * Forwards hierarchy changes that report a changed parent to the toolbar's attachToParent, which
 * places the toolbar and adds the resize listener.
 */
package aten.component;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class ParentHierarchyListener implements HierarchyListener
{
	final FloatingToolbar toolbar;
	
	ParentHierarchyListener(FloatingToolbar toolbar)
	{
		this.toolbar = toolbar;
	}

	public void hierarchyChanged(HierarchyEvent paramHierarchyEvent)
	{
		if (paramHierarchyEvent.getChangedParent() != null)
		{
			this.toolbar.attachToParent(paramHierarchyEvent.getChangedParent());
		}
	}
};
