/*
 * Hands every change event unchanged to IconControlPanel.onFormatSelectionChanged and keeps no
 * state of its own.
 */
package aten.OSDToolBar;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PanelStateForwarder implements ChangeListener {
    final IconControlPanel panel;

    PanelStateForwarder(IconControlPanel p) {
        panel = p;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        panel.onFormatSelectionChanged(e);
    }
}
