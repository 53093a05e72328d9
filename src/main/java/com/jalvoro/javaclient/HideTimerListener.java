package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Each tick of the panel's hide timer runs the panel's hide step.
 */
class HideTimerListener implements ActionListener {

    final DockablePanel panel;

    HideTimerListener(DockablePanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        DockablePanel.onHideTimer(panel);
    }
}
