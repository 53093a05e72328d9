/*
 * On any action, sets the ToolBarDialog's style from cursorBox's selected index, without the reset
 * that RefreshSelectionListener does first.
 */
package aten.OSDToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionActionListener implements ActionListener{
    final ToolBarDialog owner;

    SelectionActionListener(final ToolBarDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int level = owner.cursorBox.getSelectedIndex();
        owner.setStyle(level);
    }
};
