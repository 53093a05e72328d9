/*
 * Hands each ItemEvent, whether selection or deselection, to the owning MainPanel's
 * onSecondItemStateChanged with no filtering.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MainPanelSecondItemStateHandler implements ItemListener {
    final MainPanel owner;

    MainPanelSecondItemStateHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void itemStateChanged(ItemEvent e) { owner.onSecondItemStateChanged(e); }
}
