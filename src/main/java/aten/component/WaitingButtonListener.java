/*
 * On each waiting-button action, sets the tooltip and disables both the waiting and secondary
 * buttons, then passes waiting state 2 if the button is selected, else 0.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WaitingButtonListener implements  ActionListener {

    final MessageOSD osd;

    WaitingButtonListener(MessageOSD osd) {
        this.osd = osd;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        osd.waitingButton.setToolTipText("Waiting...");
        osd.waitingButton.setEnabled(false);
        osd.secondaryButton.setEnabled(false);
        if (osd.waitingButton.isSelected()) {

            osd.setWaitingState(2);
        } else {
            osd.setWaitingState(0);
        }
    }
}
