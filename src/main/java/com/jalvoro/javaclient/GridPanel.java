/*
 * Lays out a page of CellPanels in a columns-by-rows grid picked by a page index. It can either
 * stretch the grid over the whole panel or shrink it to 4:3 frames centred with footer space
 * below. nextPage and previousPage step the index and rebuild the grid. Each rebuild or layout
 * change resets every cell and then, through a LayoutTask queued on the Swing event thread, asks
 * the host to send channel information.
 */
package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

// A grid of CellPanels, used to show multiple screens
public class GridPanel extends JPanel {
	// X axis grid configuration
	final int columnsPreset[] = { 1, 2, 3, 4, 5, 6, 7 };
	
	// Y axis grid configuration
	final int rowsPreset[] = { 1, 2, 3, 4, 5, 6, 6 };
	
	// Alternative X axis grid configuration
	final int altColumns[] = { 1, 2, 3, 4, 5, 3, 4, 5, 6, 7 };

	// Alternative Y axis grid configuration
	final int altRows[]    = { 1, 2, 2, 2, 2, 3, 4, 5, 6, 6 };
	
	/**
	 * The active column and row tables; the constructor points them at the presets, and every page
	 * index is read from them.
	 */
	int columns[];
	int rows[];

	CellPanel cells[];  // The CellPanels we manage
	/**
	 * Same indices as cells.
	 */
	boolean cellDirty[];  // Per-cell flags, cleared when the cells are reset
	/**
	 * Starts at -1, meaning no page has been built yet, so updateLayout does nothing until the
	 * first nextPage.
	 */
	int index;  // Index of current layout
	JPanel contentPanel;  // Panel positioned and sized according to the fit mode
	JPanel gridPanel;   // The cell panel
	JPanel footerPanel; // Footer panel whose height is reserved below the cells in fit mode
	JLabel statusLabel = new JLabel("");
	/**
	 * Set by rebuildGrid to cell count minus one; a 3 by 3 page gives 8.
	 */
	int lastCellIndex;
	boolean fitMode;
	ApplicationFrame host;
	CellPanel activeCell;
	/**
	 * Logged by updateLayout and reset to zero after each rebuild.
	 */
	int updateCount;

	public GridPanel(ApplicationFrame host) {
	    this.sessionIndex = host.getSession().getTargetId();
		index = -1;
		this.host = host;
		
		this.columns = this.columnsPreset;
		this.rows = this.rowsPreset;
	}
	
	// Returns size of a CellPanel in pixels
	public Dimension getCellSize() {
		// GridLayout gives every cell the same size, so the first cell stands for all of them.
		return cells[0].getSize();
	}
	
	public boolean nextPage() {
		// The first call moves from -1 to page 0, which is a 1 by 1 grid. Past the last page the
		// index is clamped and false is returned without a rebuild.
		index++;
		if (index >= columns.length) {
			index = columns.length - 1;
			return false;
		}
		
		rebuildGrid();
		return true;
	}

	public boolean previousPage() {
		index--;
		// At page 0 the index stays 0 and false is returned, so no rebuild happens.
		if (index < 0) {
			index = 0;
			return false;
		}
		
		rebuildGrid();
		return true;
	}

	synchronized void rebuildGrid() {
		gridPanel.removeAll();
		GridLayout layout = new GridLayout(this.rows[this.index], this.columns[this.index]); 
		gridPanel.setLayout(layout);
		// The cells array must hold at least this many panels; only the first count are added, so
		// cells beyond the page stay detached.
		int count = this.columns[this.index] * this.rows[this.index];
		this.lastCellIndex = count - 1;
		for (int i = 0; i < count; i++) {
			gridPanel.add(this.cells[i]);
		}
		
		// Runs before updateCount is reset, so the debug line logs the count from before the
		// rebuild.
		updateLayout();
		
		this.updateCount = 0;
	}

	// Enables/disables keeping the aspect ratio 
	public void toggleFitMode() {
		fitMode = !fitMode;
		updateLayout();
	}
	
	// Updates panel sizes during resize
	void updateLayout() {
	    GlobalLog.setSessionIndex(host.getSession().getTargetId());
	    GlobalLog.getLogger().debug("Adjust panel: " + this.updateCount);
		if (this.index < 0) return;
		Dimension size = getSize();

		// Example: an 800x600 panel, a 40-pixel footer and a 2x2 page give slots of 400x280. The
		// ratio 1.43 is wider than 4:3, so the frame is 373x279. The block is 746x598 and is
		// placed at (27,1).
		if (fitMode) {
			int cols = this.columns[this.index];
			int rs = this.rows[this.index];

			
			// With no footer this returns early, which also skips clearing the cells and notifying
			// the host.
			if (this.footerPanel == null || this.footerPanel.getPreferredSize() == null) {
			    return;
			}
			int textHeight = this.footerPanel.getPreferredSize().height;
			
			// Calculate size of single frame
			int singleWidth = size.width / cols;
			int singleHeight = (size.height - textHeight) / rs;
			
			// Keep a 4:3 aspect ratio for each frame
			int frameHeight;
			int frameWidth;
			if ((float)singleWidth / (float)singleHeight < (float)4 / (float)3) {
				frameHeight = singleWidth * 3 / 4;
				// Integer division can make these a pixel smaller than the slot, so frames never
				// overflow their slot.
				frameWidth = frameHeight * 4 / 3;
			}
			else {
				frameWidth = singleHeight * 4 / 3;
				frameHeight = frameWidth * 3 / 4;
			}
			
			// Calculate dimensions of the whole assembled "picture"
			int totalWidth = frameWidth * cols;
			int totalHeight = frameHeight * rs + textHeight;
			
			// Frames will be centered within available viewport space
			int x = (size.width - totalWidth) / 2;
			int y = (size.height - totalHeight) / 2;
			
				contentPanel.setBounds(x, y, totalWidth, totalHeight);
		}
		else {
			// When the aspect ratio is not preserved, cells are just being stretched
			// to fill the available space.
			contentPanel.setBounds(0, 0, size.width, size.height);
		}
		contentPanel.revalidate();
		// Every layout change blanks all cells and drops the active cell.
		clearCells();
		// Queued instead of called directly, so the host is notified only after events already on
		// the Swing queue have been handled.
		SwingUtilities.invokeLater(new LayoutTask(this));
	}
	
	final void notifyHost() {
	    this.host.sendChannelInfo();
	}
	
	// Resets all cells and clears the status label
	private void clearCells() {
	    this.activeCell = null;
	    if (this.cells == null) return;
	    // Walks fixed indices 0 to 49, so cells and cellDirty need at least 50 slots; null slots
	    // are skipped.
	    for (int i = 0; i < 50; i++) {
	        if (this.cells[i] != null) {
	            this.cells[i].reset();
	            this.cellDirty[i] = false;
	        }
	    }
	    this.statusLabel.setText("");
	}

    
    public void onFrameUpdate(int x, int y, int width, int height,
            boolean hasMoreData) {
        // Any update, whatever its region, repaints the whole active cell; it is ignored when no
        // cell is active or when hasMoreData is false.
        if (this.activeCell == null || !hasMoreData) return;
        this.activeCell.repaint();
    }
    
    private int sessionIndex = -1;
    
    public BufferedImage getCurrentImage() {
        if (this.activeCell != null) return this.activeCell.getImage();
        return null;
    }

}
