/*
 * Hands each item selection or deselection event to MainPanel.onThirdItemStateChanged on its
 * owner, without filtering by state.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MainPanelThirdItemStateHandler implements ItemListener {
    final MainPanel owner;

    MainPanelThirdItemStateHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void itemStateChanged(ItemEvent e) { owner.onThirdItemStateChanged(e); }
}
