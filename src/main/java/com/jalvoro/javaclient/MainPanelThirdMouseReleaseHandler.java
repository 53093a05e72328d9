/*
 * Overrides only mouseReleased from MouseAdapter, so mouse releases alone reach the owning
 * MainPanel's onThirdMouseReleased.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainPanelThirdMouseReleaseHandler extends MouseAdapter {
    final MainPanel owner;

    MainPanelThirdMouseReleaseHandler(MainPanel owner) { this.owner = owner; }

    @Override
    public void mouseReleased(MouseEvent e) { owner.onThirdMouseReleased(e); }
}
