/*
 * Forwards each action event to the owning MainPanel's onThirdAction, holding nothing but that
 * owner reference.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelThirdActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelThirdActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onThirdAction(e); }
}
