package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Shared by clickable tool buttons. It forwards hover to the panel, so hovering a button counts as
 * hovering the panel.
 */
class ButtonMouseListener extends MouseAdapter {

    final DockablePanel panel;

    ButtonMouseListener(DockablePanel panel) {
        super();
        this.panel = panel;
    }

    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        int modifiers = e.getModifiers();
        if (e.getSource() instanceof JButton && (modifiers & 4) > 0) {
            panel.onButtonClick((JButton)e.getSource());
        }
    }

    public void mouseEntered(MouseEvent e) {
        panel.self.mouseEntered(e);
        super.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        panel.self.mouseExited(e);
        super.mouseExited(e);
    }
}
