/*
 * Passes Cancel button clicks to IconControlPanel.onCancel, which disposes the dialog without
 * writing settings.
 */
package aten.OSDToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelActionListener implements ActionListener{
    final IconControlPanel panel;

    CancelActionListener(final IconControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.onCancel(e);
    }
}
