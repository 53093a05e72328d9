/*
 * Hands each action event to MainPanel.onFifthAction on the owner fixed at construction; nothing
 * else happens here.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelFifthActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelFifthActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onFifthAction(e); }
}
