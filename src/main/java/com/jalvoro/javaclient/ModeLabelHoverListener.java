package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * While the pin button is hovered, the mode label shows the current pin mode. On exit, the status
 * text returns.
 */
class ModeLabelHoverListener extends MouseAdapter {

    final DockablePanel panel;

    ModeLabelHoverListener(DockablePanel panel) {
        super();
        this.panel = panel;
    }

    public void mouseEntered(MouseEvent e) {
        panel.setModeLabel(panel.modeText, true);
    }

    public void mouseExited(MouseEvent e) {
        panel.setModeLabel(panel.modeText, false);
    }
}
