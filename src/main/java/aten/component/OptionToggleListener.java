/*
 * Keeps the MessageOSD options opposite to the option checkbox: a checked box disables them, and
 * an unchecked box enables them.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OptionToggleListener implements  ActionListener {

    final MessageOSD osd;

    OptionToggleListener(MessageOSD osd) {
        this.osd = osd;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (osd.optionBox.isSelected()) {
            osd.setOptionsEnabled(false);
        } else {
            osd.setOptionsEnabled(true);
        }
    }
}
