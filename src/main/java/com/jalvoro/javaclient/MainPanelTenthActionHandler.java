/*
 * Sends each action event to MainPanel.onTenthAction on the owner fixed at construction, and does
 * nothing else.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelTenthActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelTenthActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onTenthAction(e); }
}
