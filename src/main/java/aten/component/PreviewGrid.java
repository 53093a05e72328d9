/*
 * Shows up to 42 preview cells in a grid chosen from a table of column-by-row sizes. In scroll
 * mode, it lays an RtvWindow dialog over each visible cell on screen. A level change rebuilds the
 * cells and asks this panel's PanelManager to lay out again, which leads through refresh and
 * relayout to populateCells. populateCells pages through the device list from firstIndex, sends
 * each on-page session its cell's screen bounds, and sends hidden bounds to every other session.
 */
package aten.component;

import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession2;
import aten.CC2000Agent.DeviceSession;
import aten.CC2000Agent.PortBinding;
import aten.utils.ButtonLabel;
import aten.utils.Data.DataConversion;
import aten.utils.Data.FrameBounds;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class PreviewGrid extends JPanel
{
	/**
	 * Static, so a change made by setScrollMode affects every grid; relayout applies the value to
	 * the layout.
	 */
	private static int gap = 2;
	private GridLayout gridLayout = new GridLayout(2,2,gap,gap);
	private Vector cells = new Vector();
	private PreviewCell selectedCell = null;
	private int rows = 2;
	private int columns = 2;
	private int firstIndex = 0;
	
	/**
	 * Cell totals are 1, 4, 9, 16, 25, 36 and 42; the last matches the 42 cells built.
	 */
	private int[][] layoutSizes = new int[][]
	  {
			{1,1},
			{2,2},
			{3,3},
			{4,4},
			{5,5},
			{6,6},
			{7,6},
			
	  }; 
	
	private int layoutIndex = 1;
	private LineBorder cellBorder = new LineBorder(Color.white);
	private LineBorder selectedBorder = new LineBorder(Color.yellow);
	private boolean scrollMode= false;
	private int pendingCount = 0;
	private Vector entries = new Vector();
	
	private int panelId = -1; 

	
	public PreviewGrid(int pid)
	{
		panelId = pid; 
		initCells();
	}
	
	/**
	 * All 42 cells and windows are created up front, but only the first rows*columns cells are
	 * added.
	 */
	private void initCells()
	{
		int cnt = rows * columns;
		
		for(int i=0;i<42;i++)
		{
			PreviewCell cell = new PreviewCell(i);
			cell.setBorder(cellBorder);
			cells.add(cell);
			
			if(i<cnt)
			{
				add(cell);
			}
			
			RtvWindow jf = new RtvWindow(i);
			entries.add(jf);
		}
		
		setBackground(Color.black);
		setLayout(gridLayout);
	}
	
	/**
	 * Returns null when a cell would be zero wide or tall. Example with a 2x2 grid, gap 2 and an
	 * 800x500 area: maxw is 397 and maxh is 247. Since 247*4 < 397*3, maxw becomes 329, giving the
	 * rectangle (68,0,664,500).
	 */
	public Rectangle computeBounds(int w, int h)
	{
		int gx = gap *((layoutSizes[layoutIndex][0]) - 1);
		int gy = gap *((layoutSizes[layoutIndex][1]) - 1);
		
		int mx = 2*(0 + PreviewCell.margin * layoutSizes[layoutIndex][0]);
		int my = 2*(0 + PreviewCell.margin * layoutSizes[layoutIndex][1]);
		
		
		int maxw = (w - gx - mx )/layoutSizes[layoutIndex][0];
		if(maxw <= 0) return null;
		
		int maxh = (h - gy - my) /layoutSizes[layoutIndex][1];
		if(maxh <=0) return null;
		
		// keep a 4:3 aspect ratio per cell
		if(maxh * 4 > maxw * 3)
		{
			maxh = (int) ((maxw/(double)4) * 3);
		}
		else
		{
			maxw = (int) ((maxh/(double)3) * 4);  
		}
		
		int sx0 = maxw * layoutSizes[layoutIndex][0] + gx + mx;
		int sy0 = maxh * layoutSizes[layoutIndex][1] + gy + my;
		
		int x0 = (w - sx0)/2;
		int y0 = (h - sy0)/2;
		
		CC2000Agent.log("x0="+x0+";y0="+y0+";w0="+sx0+";h0="+sy0);
		
		return new Rectangle(x0, y0, sx0, sy0);
	}
	
	/**
	 * In scroll mode, the target is also capped at the largest level with at most 16 cells;
	 * setLayoutIndex clamps it to the table either way.
	 */
	public void shiftLayout(int step)
	{
		
		int index = layoutIndex;
		
		int targetIndex = layoutIndex + step;
		
		
		if(scrollMode)
		{
			targetIndex = clampLayoutIndex(targetIndex);
			
		}
		
		setLayoutIndex(targetIndex);
		
	}
	
	/**
	 * Picks the smallest level with at least targetCount cells; for example, 10 devices select
	 * 4x4. Counts above 42 run past the table and are clamped to the last level.
	 */
	public void selectLayoutFor(int targetCount)
	{
		if(targetCount <= 0) return;
		int i = -1;
		
		for(i=0;i<layoutSizes.length;i++)
		{
			if((layoutSizes[i][0] * layoutSizes[i][1]) >= targetCount)
			{
				break;
			}
		}
		
		if(i!= -1)
		{
			setLayoutIndex(i);
		}
		
		
	}
	
	/**
	 * Does nothing when the clamped level is unchanged. Otherwise it re-adds cells, stores the
	 * level and then asks the PanelManager to lay out.
	 */
	private void setLayoutIndex(int index)
	{
		if(index >= layoutSizes.length)
		{
			index = layoutSizes.length - 1;
		}
		else if(index < 0)
		{
			index = 0;
		}
		
		if(index != layoutIndex)
		{
			rebuildGrid(layoutSizes[index][0],layoutSizes[index][1]);
			
			layoutIndex = index;
			
			PanelManager.getInstance(panelId).updateLayout();
		}
	}
	/**
	 * Steps down until the level holds at most 16 cells, stopping at 0; for example, level 6 (7x6)
	 * gives level 3 (4x4).
	 */
	private int clampLayoutIndex(int index)
	{
		if(index >= layoutSizes.length)
		{
			index = layoutSizes.length - 1;
		}
		else if(index < 0)
		{
			index = 0;
		}
		
		// scroll mode allows at most 16 cells
		while((layoutSizes[index][0] * layoutSizes[index][1])  > 16)
		{
			index--;
			
			if(index <= 0)
			{
				break;
			}
		}
		
		return index;
	}
	
	private void rebuildGrid(int nc, int nr)
	{
		removeAll();
		
		int cnt = nc * nr;
		
		for(int i=0;i<cnt;i++)
		{
			add((PreviewCell)cells.elementAt(i));
		}
		
		columns = nc;
		rows = nr;
		
		
	}
	
	
	public void refresh()
	{
		
		relayout(false);
	}
	/**
	 * Outside scroll mode, view mode is switched on when resumeButton's state is 0. The layout is
	 * applied immediately, so cell sizes are current when populateCells reads them.
	 */
	public void relayout(boolean startStream)
	{
		resetAllCells();
		
		if(!startStream) 
		{
			if(!scrollMode)
			{
				ButtonLabel label = PanelManager.getInstance(panelId).getLabel();
				if(ButtonLabel.resumeButton.getState() == 0)
				{
					DeviceClientManager.getInstance().setViewMode(true);
				}
			}
		}
		
		gridLayout.setColumns(columns);
		gridLayout.setRows(rows);
		gridLayout.setHgap(gap);
		gridLayout.setVgap(gap);
		
		gridLayout.layoutContainer(this);
		
		populateCells(true);
	}
	
	
	private void resetAllCells()
	{
		resetCells(42);
	}
	
	private void resetCells(int cnt)
	{
		for(int i=0;i<cnt;i++)
		{
			PreviewCell c = (PreviewCell) cells.elementAt(i);
			c.clearCell();
			
			c.setBorder(cellBorder);
		}
		
		
		
	}
	
	/**
	 * Ignores null or negative-index sources. Otherwise it moves the highlight to the cell at
	 * index modulo the cell count; for example, index 5 on a 2x2 grid uses cell 1.
	 */
	public void assignSource(PortBinding source)
	{
		
		if(source == null || source.getIndex() < 0)
		{
			return;
		}
		
		if(selectedCell != null)
		{
			selectedCell.setBorder(cellBorder);
		}
		
		PreviewCell cell = (PreviewCell) cells.elementAt(source.getIndex() % (columns * rows));
		
		selectedCell = cell;
		cell.setBorder(selectedBorder);
		source.setListener(cell);
		
		cell.setSource(source);
	}
	
	public PreviewCell getSelectedCell()
	{
		return selectedCell;
	}
	
	/**
	 * Entering scroll mode sets the gap to 0 and caps the level at 16 cells; leaving it restores
	 * gap 2.
	 */
	public void setScrollMode(boolean mode)
	{
		this.scrollMode = mode;
		
		if(mode)
		{
			gap = 0;
			
			int idx = this.layoutIndex;
			int nidx = clampLayoutIndex(idx);
			if(layoutIndex != nidx)
			{
				setLayoutIndex(nidx);
			}
		}
		else 
		{
			gap = 2;
		}
		
		
	}
	
	public boolean isScrollMode()
	{
		return scrollMode;
	}
	
	private void resetEntries()
	{
		int cnt = entries.size();
		
		for(int i=0;i<cnt;i++)
		{
			RtvWindow jf = (RtvWindow)entries.elementAt(i);
			jf.hide();
		}
	}
	
	/**
	 * Caps the index at the last device, then rounds down to a page start. For example, with 7
	 * devices and a 2x2 grid, 9 becomes 6 and then 4. An empty list gives 0.
	 */
	private int alignStartIndex(int sindex)
	{
		if(sindex <= 0) return 0;
		
		Vector deviceList = DeviceClientManager.getInstance().getDeviceList();
 
		if(sindex >= deviceList.size())
		{
			sindex = deviceList.size() - 1;
		}
		
		int cnt = (rows * columns);
		sindex -= (sindex%cnt);
		
		return sindex;
	}
	
	/**
	 * A step at or beyond ±10000 jumps to the last or first page. Returns -1 when the aligned
	 * start is unchanged; otherwise it repopulates the cells and returns 0.
	 */
	public int scrollBy(int step)
	{
		
		Vector deviceList = DeviceClientManager.getInstance().getDeviceList();
	
		int nindex = 0;
		
		if(step >=10000)
		{
			nindex = deviceList.size();
		}
		else if(step <=-10000)
		{
			nindex = 0;
		}
		else
		{
			
			nindex = firstIndex + (step * rows * columns);
			
		}
		
		nindex = alignStartIndex(nindex);
		
		if(firstIndex == nindex)
		{
			return -1;
		}
		
		firstIndex = nindex;
		populateCells(true);
		
		
		return 0;
	}
	
	/**
	 * Leaves scroll mode and sends hidden bounds to each device's existing session. It then
	 * activates the first non-null session and shows the main frame outside full screen.
	 */
	public int connectAll()
	{
		this.scrollMode = false;
		
		resetEntries();
		
		Vector deviceList = DeviceClientManager.getInstance().getDeviceList();
		
		DeviceSession es = null;
		
		for(int i=0;i<deviceList.size();i++)
		{
			
			DeviceSession2 dc = (DeviceSession2) deviceList.elementAt(i);
			
			DeviceSession ds = DeviceClientManager.getInstance().findClientFor(dc);
			
			if(es == null) es = ds;
			
			this.resetPort(ds);
			
			
		}
		
		if(es != null)
		{
			CC2000Agent.frameManager.setStatusText("Change Port ...");
			es.setActive(true);
			CC2000Agent.frameManager.setMainVisible(true);
			CC2000Agent.frameManager.setFullScreen(false);
		}
		else
		{
			CC2000Agent.frameManager.setMainVisible(true);
			CC2000Agent.frameManager.setFullScreen(false);
		}
		
		return 0;
		
	}
	
	/**
	 * With start set, every visible window is cleared and placed over its cell before paging, so
	 * cells past the list's end still get an empty window.
	 */
	synchronized public int populateCells(boolean start)
	{
		
		if(!this.scrollMode) return -1;
		
		resetEntries();
		
		if(start)
		{
			
			for(int i=0;i<(columns * rows);i++)
			{
				RtvWindow jf = (RtvWindow)entries.elementAt(i);
				
				
				jf.setEntry((DeviceSession)(null));
				jf.setSession((DeviceSession2)null);
				
				JDialog jfm = jf.ensureDialog();
				
				PreviewCell pc = (PreviewCell)cells.elementAt(i);
				
				
				Point point = new Point(0,0);
				
				SwingUtilities.convertPointToScreen(point,pc);
				
				jfm.setBounds(point.x,point.y,pc.getWidth(),pc.getHeight());
				jfm.setVisible(true);
				
				
			}
			
			
		}
		
		int idx = firstIndex;
		Vector deviceList = DeviceClientManager.getInstance().getDeviceList();
		
		if(deviceList.size() <= idx) return -1;
			
		int cnt = rows * columns;
		// The last page may be short; for example, 10 devices on a 3x3 grid with firstIndex 9 give
		// cnt 1.
		if((deviceList.size() - idx) < cnt)
		{
			cnt = deviceList.size() - idx;
		}
		
		CC2000Agent.log("rtv begin: min="+cnt+", startIdx="+idx+", bStrt="+start);
			
		
		if(start)
		{
			DeviceClientManager.getInstance().trimClients(idx,cnt);	
		}	
		
		// Each on-page device's session is linked both ways with its window and receives
		// serialized screen bounds. Without start, these devices are reset instead.
		for(int i=0;i<cnt;i++)
		{
			DeviceSession2 dc = (DeviceSession2) deviceList.elementAt(idx + i);
			
			if(!start)
			{
				this.resetDevice(dc);
			}
			else
			{
				PreviewCell pc = (PreviewCell) cells.elementAt(i);
				
				FrameBounds bounds = new FrameBounds();
				
				Point point = new Point(0,0);
				
				SwingUtilities.convertPointToScreen(point,pc);
				
				
				bounds.x = point.x;
				bounds.y = point.y;
				bounds.width = pc.getWidth();
				bounds.height = pc.getHeight() ;
				bounds.visible = start;
				
				RtvWindow jlabel = (RtvWindow) entries.elementAt(i);
				jlabel.setSession(dc);
				
				JDialog jfm = jlabel.ensureDialog();
				
				jfm.setBounds(point.x,point.y,pc.getWidth(),pc.getHeight());
				
				jfm.setVisible(true);
				
				jlabel.setText("Connecting "+dc.getHostName());
				
				DeviceSession ds = DeviceClientManager.getInstance().getClientFor(dc);
				
				jlabel.setEntry(ds);
				
				ds.setPanel(jlabel);
				
				try {
					ds.setPendingData(DataConversion.serialize(bounds));
				} catch (Exception e3) {
					e3.printStackTrace();
				}
				
				
			}
		}
		
		// Devices after the page, then those before it, get hidden bounds.
		for(int i=(cnt + firstIndex);i<deviceList.size();i++)
		{
			DeviceSession2 dc = (DeviceSession2) deviceList.elementAt(i);
			this.resetDevice(dc);
		}
		
		for(int i=0;i<firstIndex;i++)
		{
			DeviceSession2 dc = (DeviceSession2) deviceList.elementAt(i);
			this.resetDevice(dc);
		}
		
		return 0;
	}
	
	private void resetDevice(DeviceSession2 dc)
	{
		DeviceSession ds = DeviceClientManager.getInstance().findClientFor(dc);
		resetPort(ds);
	}
	
	/**
	 * Null sessions are skipped; any other session is detached from its window and receives hidden
	 * 100x100 bounds at the origin.
	 */
	private void resetPort(DeviceSession ds)
	{
		if(ds != null)
		{
			FrameBounds bounds = new FrameBounds();
			bounds.x = 0;
			bounds.y = 0;
			bounds.width = 100;
			bounds.height = 100;
			bounds.visible = false;
			
			ds.setPanel((RtvWindow)null);
			
			try {
				ds.setPendingData(DataConversion.serialize(bounds));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	
	

}
