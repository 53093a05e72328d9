/*
 * Mouse listener that consumes each click and reconnects the cell's port only when the cell has a
 * source.
 */
package aten.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PreviewCellClickListener extends MouseAdapter {
	final PreviewCell cell;

	PreviewCellClickListener(PreviewCell cell) {
		super();
		this.cell = cell;
	}

	public void mouseClicked(MouseEvent e) {
		e.consume();
		if (cell.source != null) {
			cell.reconnectSource();
		}
	}

}
