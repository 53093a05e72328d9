/*
 * Overrides only mouseReleased of MouseAdapter, so only button releases reach
 * MainPanel.onSecondMouseReleased and other mouse events are dropped.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainPanelSecondMouseReleaseHandler extends MouseAdapter {
    final MainPanel owner;

    MainPanelSecondMouseReleaseHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void mouseReleased(MouseEvent e) { owner.onSecondMouseReleased(e); }
}
