package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Flips autoHide and swaps the icon and mode key. Hover changes only when docked or
 * floating-expanded, matching mouseExited.
 */
class PinToggleListener implements ActionListener {

    final DockablePanel panel;

    PinToggleListener(DockablePanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.autoHide = !panel.autoHide;

        if (panel.autoHide) {
            panel.pinButton.setIcon(panel.undockIcon);
            panel.setModeLabel(panel.autoHideKey, true);
            panel.modeText = panel.autoHideKey;
        } else {
            panel.pinButton.setIcon(panel.dockIcon);
            panel.setModeLabel(panel.alwaysOnTopKey, true);
            panel.modeText = panel.alwaysOnTopKey;
        }

        if (panel.mode != 4 || panel.expanded) {
            panel.setHovering(panel.autoHide);
        }
    }
}
