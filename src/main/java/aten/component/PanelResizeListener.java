/*
 * Component listener that re-runs the PanelManager's layout on each resize of the watched pane and
 * then flags the manager as resized.
 */
package aten.component;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class PanelResizeListener extends ComponentAdapter
{
	final PanelManager panelManager;

	PanelResizeListener(PanelManager panelManager)
	{
		super();
		this.panelManager = panelManager;
	}

	public void componentResized(ComponentEvent ex)
	{
		panelManager.updateLayout();
		Component comp = ex.getComponent();
		panelManager.resized = true;
	}
}
