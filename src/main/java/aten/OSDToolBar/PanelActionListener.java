/*
 * Passes every action event from its source straight to IconControlPanel.onShowUserNumbers and
 * adds no logic of its own.
 */
package aten.OSDToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelActionListener implements ActionListener {
    final IconControlPanel panel;

    PanelActionListener(IconControlPanel p) {
        panel = p;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        panel.onShowUserNumbers(evt);
    }
}
