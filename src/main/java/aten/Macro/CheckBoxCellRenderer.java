/*
 * Draws a JTable cell as a check box. It accepts either a Boolean (checked or unchecked) or an
 * Integer three-state value, where -1 is disabled, 0 is unchecked and 1 is checked. The same
 * component is set up again and returned for every cell, so each call must set every visual
 * property it relies on.
 */
package aten.Macro;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer
{
	protected static Border noFocusBorder;
	
	public CheckBoxCellRenderer()
	{
		super();
		
		// The shared static border is created again by each constructor call; it pads 1 pixel top
		// and bottom and 2 at the sides, and is used whenever the cell lacks focus.
		noFocusBorder = new EmptyBorder(1, 2, 1, 2);
		setOpaque(true);
		setBorder(noFocusBorder);
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (value instanceof Boolean)
		{
			Boolean isSelect = (Boolean)value;
			setSelected(isSelect.booleanValue());
		}
		
		if (value instanceof Integer) // 3 states
		{
			int state = ((Integer)value).intValue();
			if (state == -1)
			{
				// disabled state
				setEnabled(false);
				setSelected(false);
			}
			else if (state == 0)
			{
				// un-select state
				setEnabled(true);
				setSelected(false);
			}
			else if (state == 1)
			{
				// select state
				setEnabled(true);
				setSelected(true);
			}
		}

		// Selection colours apply only to a cell that is selected and not focused; a focused
		// selected cell keeps the table's normal colours.
		if (isSelected && !hasFocus)
			setBackground(table.getSelectionBackground());
		else
			setBackground(table.getBackground());
		if (isSelected && !hasFocus)
			setForeground(table.getSelectionForeground());
		else
			setForeground(table.getForeground());
		setFont(table.getFont());

		setBorder((hasFocus) ? UIManager.getBorder("Table.focusCellHighlightBorder") : noFocusBorder);
		return this;
	}
}
