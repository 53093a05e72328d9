/*
 * Forwards each action event unchanged to the owner MainPanel's onFourthAction, keeping no state
 * beyond that owner.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainPanelFourthActionHandler implements ActionListener {
    final MainPanel owner;

    MainPanelFourthActionHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onFourthAction(e); }
}
