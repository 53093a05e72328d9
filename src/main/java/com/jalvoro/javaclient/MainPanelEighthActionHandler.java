/*
 * Passes each action event straight to the owning MainPanel's onEighthAction, with no filtering or
 * state of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelEighthActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelEighthActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onEighthAction(e); }
}
