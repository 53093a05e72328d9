/*
 * Handles the item events of a combo box. On a SELECTED event it passes the combo's selected index
 * to the frame's setRowMode. DESELECTED events are ignored.
 */
package aten.Macro;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

class MacroComboItemListener
    implements ItemListener {
    final MacroModFrame frame;
    final JComboBox combo;

    MacroComboItemListener(MacroModFrame f, JComboBox box) {
        frame = f;
        combo = box;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            frame.setRowMode(combo.getSelectedIndex());
        }

    }
}
