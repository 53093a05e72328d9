/*
 * Delegates each action event to the owning MainPanel's onSecondAction; the handler holds only
 * that final owner reference.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelSecondActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelSecondActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onSecondAction(e); }
}
