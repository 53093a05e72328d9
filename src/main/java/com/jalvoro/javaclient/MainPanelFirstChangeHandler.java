/*
 * Relays each ChangeEvent from the source it listens to into MainPanel.onFirstStateChanged on its
 * fixed owner.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MainPanelFirstChangeHandler implements ChangeListener {
    final MainPanel owner;

    MainPanelFirstChangeHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void stateChanged(ChangeEvent e) { owner.onFirstStateChanged(e); }
}
