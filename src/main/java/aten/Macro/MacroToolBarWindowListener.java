package aten.Macro;

import aten.OSDToolBar.ToolBarDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MacroToolBarWindowListener
    extends WindowAdapter {
    final MacroToolBar toolBar;

    MacroToolBarWindowListener(MacroToolBar tb) {
        toolBar = tb;
    }

    /**
     * Only hides the bar, keeping it for reuse, then gives focus back to the remote view.
     */
    public void windowClosing(WindowEvent we) {
        toolBar.dialog.setVisible(false);
        ToolBarDialog.restoreFocus();
    }
}
