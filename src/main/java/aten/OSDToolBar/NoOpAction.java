/*
 * A Swing action that does nothing when performed; it only holds its ToolBarDialog.
 */
package aten.OSDToolBar;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpAction extends AbstractAction {
    final ToolBarDialog owner;

    NoOpAction(final ToolBarDialog dialog) {
        super();
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
