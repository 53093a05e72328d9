/*
 * Forwards each action event to the owning ToolBarPanel's handleAction, whatever component fired
 * it, keeping no state of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolBarPanelActionHandler implements ActionListener {
    final ToolBarPanel owner;

    ToolBarPanelActionHandler(ToolBarPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.handleAction(e); }
}
