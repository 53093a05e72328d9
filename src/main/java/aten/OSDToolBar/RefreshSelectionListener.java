/*
 * On any action, resets the ToolBarDialog, then applies the step from zoomBox's selected index and
 * the style from cursorBox's.
 */
package aten.OSDToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshSelectionListener implements ActionListener{
    final ToolBarDialog owner;

    RefreshSelectionListener(final ToolBarDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // reset runs first, so the step and style set below come after it.
        owner.reset();

        // reset the zoom level
        int level = owner.zoomBox.getSelectedIndex();
        owner.setStep(level);
        level = owner.cursorBox.getSelectedIndex();
        owner.setStyle(level);
    }
};
