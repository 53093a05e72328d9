/*
 * Keeps one manager per panel id, each owning a black layered pane with a PreviewGrid and a
 * ButtonLabel on the popup layer. A resize of the pane runs updateLayout, which sizes the grid for
 * the current layout mode and then refreshes and repaints it.
 */
package aten.component;

import aten.utils.ButtonLabel;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLayeredPane;

public class PanelManager
{
	
	private JLayeredPane layeredPane = new JLayeredPane();
		
	private PreviewGrid grid = null;
	
	private int layoutMode = 0;  
	
	private ButtonLabel label = null;
	boolean resized = false;
	
	/**
	 * Keyed by boxed panel id; getInstance adds entries, and nothing shown ever removes them.
	 */
	private static Map instances = new LinkedHashMap();
	private int panelId = -1;
	
	
	private PanelManager(int panelId)
	{
		this.panelId = panelId;
		
		grid = new PreviewGrid(panelId);
		label = new ButtonLabel(panelId);
		
		// With a null layout, the setBounds calls in updateLayout alone position the grid.
		layeredPane.setLayout(null);
		layeredPane.add(grid);
		
		
		layeredPane. setOpaque(true);
		layeredPane. setBackground(Color.black);
		layeredPane.add(label, JLayeredPane.POPUP_LAYER);
		
		PanelResizeListener listener = new PanelResizeListener(this);
		layeredPane.addComponentListener(listener);
		
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls for one id still produce a single
	 * manager.
	 */
	public synchronized static PanelManager getInstance(int panelId)
	{
		PanelManager m = null;
		
		if(instances.containsKey(panelId))
		{
			m = (PanelManager) instances.get(panelId);
		}
		else
		{
			m= new PanelManager(panelId);
			instances.put(panelId,m);
		}
		
		return m;
	}
	
	public JLayeredPane getLayeredPane()
	{
		
		return layeredPane;
	}
	
	public PreviewGrid getGrid()
	{
		return grid;
	}
	
	public void resetLabel()
	{
		if(label != null && ButtonLabel.resumeButton != null)
		{
			ButtonLabel.resumeButton.setState(0);
		}
		
	}
	
	public ButtonLabel getLabel()
	{
		return label;
	}
	
	/**
	 * Flips between mode 0, where the grid fills the pane, and mode 1, where it is centred at
	 * computeBounds' 4:3 size, then lays out again.
	 */
	public void toggleLayoutMode()
	{
		if(this.layoutMode==0)
		{
			layoutMode = 1;
			
		}
		else
		{
			layoutMode =0;
		}
		
		updateLayout();
	}
	
	public boolean isResized()
	{
		return resized;
	}
	
	public void updateLayout()
	{
		int w = layeredPane.getWidth();
		int h = layeredPane.getHeight();
		
		// An unsized pane has zero width or height, so layout waits for the resize event.
		if(w <= 0 || h<=0) return;
		
		if(layoutMode == 1)
		{
			Rectangle bounds = grid.computeBounds(w,h);
			
			if(bounds == null) return;
			
			
			grid.setBounds(bounds);
		}
		else if(layoutMode==0)
		{
			grid.setBounds(0,0,w,h);
		}
		
		grid.refresh();
		
		grid.repaint();
	}
}
