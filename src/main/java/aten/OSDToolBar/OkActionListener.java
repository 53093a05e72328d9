/*
 * Passes OK button clicks to IconControlPanel.onOk, which closes the dialog only when the settings
 * validate.
 */
package aten.OSDToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkActionListener implements ActionListener{
    final IconControlPanel panel;

    OkActionListener(final IconControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.onOk(e);
    }
}
