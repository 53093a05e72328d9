/*
 * Routes each action event to onNinthAction on the MainPanel passed to the constructor, with no
 * logic of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelNinthActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelNinthActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onNinthAction(e); }
}
