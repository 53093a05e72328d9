/*
 * Relays each action event unchanged to onEleventhAction of the MainPanel given at construction,
 * keeping no other state.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelEleventhActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelEleventhActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onEleventhAction(e); }
}
