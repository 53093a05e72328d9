/*
 * Hands every change event unchanged to IconControlPanel.onQualityChanged and keeps no state of
 * its own.
 */
package aten.OSDToolBar;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PanelLayoutForwarder implements ChangeListener {
    final IconControlPanel panel;

    PanelLayoutForwarder(IconControlPanel p) {
        panel = p;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        panel.onQualityChanged(e);
    }
}
