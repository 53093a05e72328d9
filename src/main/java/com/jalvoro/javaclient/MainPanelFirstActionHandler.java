/*
 * Sends each action event to the owner MainPanel's onFirstAction, adding no checks or state of its
 * own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelFirstActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelFirstActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onFirstAction(e); }
}
