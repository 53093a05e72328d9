/*
 * Delegates each action event to the owning MainPanel's onSixthAction, adding no checks or state
 * itself.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelSixthActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelSixthActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onSixthAction(e); }
}
