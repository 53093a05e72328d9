/*
 * Overrides only mouseReleased of MouseAdapter, so presses and moves are ignored and releases go
 * to MainPanel.onFirstMouseReleased.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainPanelFirstMouseReleaseHandler extends MouseAdapter {
    final MainPanel owner;

    MainPanelFirstMouseReleaseHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void mouseReleased(MouseEvent e) { owner.onFirstMouseReleased(e); }
}
