/*
 * A transparent panel drawn only as a 2-pixel white border; updateBounds moves it to a
 * DockablePanel's snap rectangle and shows it, or hides it when that rectangle is null.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class BoundsPanel extends JPanel {
    public BoundsPanel() {
        setOpaque(false);
        setBorder(new LineBorder(Color.white, 2));
    }

    public void updateBounds(DockablePanel dp) {
        Rectangle bounds = dp.getSnapRect();
        if (bounds != null) {
            setBounds(bounds);
            setVisible(true);
        } else {
            setVisible(false);
        }
    }
}
