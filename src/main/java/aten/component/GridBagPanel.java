/*
 * Panel on a GridBagLayout whose addComponent methods fill one shared GridBagConstraints object
 * and add each component with it, so every call overwrites the fields it sets.
 */
package aten.component;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class GridBagPanel extends JPanel {
	private GridBagConstraints constraints = new GridBagConstraints();

	public GridBagPanel() {
		this(new Insets(2, 2, 2, 2));
	}

	public GridBagPanel(Insets insets) {
		super(new GridBagLayout());
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = insets;
	}

	/**
	 * Same as the anchored overload, with the anchor fixed to WEST.
	 */
	public void addComponent(JComponent component, int row, int col, int rowSpan, int colSpan, int fill, double dx, double dy) {
		addComponent(component, row, col, rowSpan, colSpan, GridBagConstraints.WEST, fill, dx, dy);
	}

	/**
	 * rowSpan is stored as gridwidth, the number of columns spanned, and colSpan as gridheight.
	 */
	public void addComponent(JComponent component, int row, int col, int rowSpan, int colSpan, int anchor, int fill, double dx, double dy) {
		constraints.gridx = col;
		constraints.gridy = row;
		constraints.gridwidth = rowSpan;
		constraints.gridheight = colSpan;
		constraints.anchor = anchor;
		// Only the stretched direction gets a weight from dx or dy, and NONE zeroes both. Any
		// other fill value keeps the weights left over from the previous call.
		switch (fill) {
			case GridBagConstraints.NONE :
				constraints.weightx = 0;
				constraints.weighty = 0;
				break;
			case GridBagConstraints.BOTH :
				constraints.weightx = dx;
				constraints.weighty = dy;
				break;
			case GridBagConstraints.HORIZONTAL :
				constraints.weightx = dx;
				constraints.weighty = 0;
				break;
			case GridBagConstraints.VERTICAL :
				constraints.weighty = dy;
				constraints.weightx = 0;
				break;
			default :
				break;
		}
		constraints.fill = fill;
		add(component, constraints);
	}

}
