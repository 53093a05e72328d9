/*
 * Draws each row of the icon control list as a checkbox, the button's image and its text. The
 * check state comes from the array given at construction, and the image from the toolbar's button
 * specs at the row's index.
 */
package aten.OSDToolBar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

class IconListCellRenderer extends JPanel implements ListCellRenderer{

    JCheckBox               checkBox = new JCheckBox("");
    JLabel                  iconLabel = new JLabel("");
    JLabel                  nameLabel = new JLabel("");
    /**
     * This is the caller's array, not a copy; its entries must line up with list rows.
     */
    boolean[]               checked;
    protected static Border emptyBorder = 
                            new EmptyBorder(1,1,1,1);

    IconListCellRenderer(boolean[] checks){
        checked = checks;
        add(checkBox);
        add(iconLabel);
        add(nameLabel);
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setPreferredSize(new Dimension(100,30));
    }

    @Override
    public Component getListCellRendererComponent(
            JList list, 
            Object value, 
            int index,
            boolean isSelected, 
            boolean cellHasFocus) 
    {
        // fetch the label
        if (value != null){
            // One panel is reused for every row, so a null value leaves the previous row's text in
            // place.
            nameLabel.setText(value.toString());
        }
        
        // Transparent, so the row's selection or normal background shows behind the box.
        checkBox.setOpaque(false);
        
        // fetch the icon image;
        Object[][]  specs = OSDToolBar.getInstance().getButtonSpecs();
        // Assumes the list row index equals the spec index; anything other than an Image in slot 2
        // clears the icon.
        Object      img   = specs[index][2];
        ImageIcon   icon  = null;
        if (img instanceof Image)
            icon = new ImageIcon((Image)img);
        
        // set colors
        setBackground(isSelected ?list.getSelectionBackground() :list.getBackground());
        setForeground(isSelected ?list.getSelectionForeground() :list.getForeground());
        // checked needs an entry for every row index the list paints.
        checkBox.setSelected(checked[index]);

        // set image
        iconLabel.setIcon(icon);
        
        // fonts
        setFont(list.getFont());
        setBorder((cellHasFocus) ?UIManager.getBorder("List.focusCellHighlightBorder"):emptyBorder);    
        return this;
    }
}
