/*
 * Hands every change event unchanged to IconControlPanel.onFormatChanged and keeps no state of its
 * own.
 */
package aten.OSDToolBar;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PanelChangeForwarder implements ChangeListener {
    final IconControlPanel panel;

    PanelChangeForwarder(IconControlPanel p) {
        panel = p;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        panel.onFormatChanged(e);
    }
}
