/*
 * A fixed five-item placeholder list model. IconControlPanel installs it during component setup,
 * and loadSettings later replaces it through setListData.
 */
package aten.OSDToolBar;

import javax.swing.AbstractListModel;

class SampleListModel extends AbstractListModel{

    String[]   items = {  "Item 1",
                           "Item 2",
                           "Item 3",
                           "Item 4",
                           "Item 5"};
    final IconControlPanel owner;

    SampleListModel(final IconControlPanel panel) {
        super();
        owner = panel;
    }

    @Override
    public int getSize() {
        // The size is always 5, so getElementAt accepts indexes 0 to 4.
        return items.length;
    }

    @Override
    public Object getElementAt(int index) {
        return items[index];
    }
    
}
