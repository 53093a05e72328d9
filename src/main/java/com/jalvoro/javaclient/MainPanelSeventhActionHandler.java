/*
 * Passes each action event unchanged to onSeventhAction of the MainPanel held in its final owner
 * field.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelSeventhActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelSeventhActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onSeventhAction(e); }
}
