/*
 * Holds a MessageOSD reference and accepts action events without acting on them.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OsdIdleListener implements  ActionListener {

    final MessageOSD osd;

    OsdIdleListener(MessageOSD osd) {
        this.osd = osd;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // intentionally does nothing
    }
}
