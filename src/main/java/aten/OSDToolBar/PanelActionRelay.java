package aten.OSDToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from its source to the panel's onBrowse handler.
 */
class PanelActionRelay implements ActionListener {
    final IconControlPanel panel;

    PanelActionRelay(IconControlPanel p) {
        panel = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.onBrowse(e);
    }
}
