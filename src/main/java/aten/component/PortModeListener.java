/*
 * Passes the port-mode checkbox state to MessageOSD.setPortMode on each action: 0 when checked, 1
 * when unchecked.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PortModeListener implements  ActionListener {

    final MessageOSD osd;

    PortModeListener(MessageOSD osd) {
        this.osd = osd;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (osd.portModeBox.isSelected()) {
            osd.setPortMode(0);
        } else {
            osd.setPortMode(1);
        }
    }
}
