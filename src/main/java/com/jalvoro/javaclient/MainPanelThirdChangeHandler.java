/*
 * Relays each ChangeEvent from its source to onThirdStateChanged on the owning MainPanel, with no
 * handling of its own.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MainPanelThirdChangeHandler implements ChangeListener {
    final MainPanel owner;

    MainPanelThirdChangeHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void stateChanged(ChangeEvent e) { owner.onThirdStateChanged(e); }
}
