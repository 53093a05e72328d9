/*
 * Holds one laid-out element: a bounds rectangle, a JLabel, a slot address, a shortcut char, a
 * margin and a priority. configure sets every field at once, copyFrom duplicates another cell, and
 * shiftX and growWidth change the bounds in place. getLabel pushes the current bounds onto the
 * label before returning it.
 */
package aten.OSDToolBar;

import java.awt.Rectangle;

import javax.swing.JLabel;

public class LayoutCell {
    char shortcut;
    Rectangle bounds;
    JLabel label;
    public int slot;
    int margin;
    int priority;

    public JLabel getLabel() {
        label.setBounds(bounds);

        return label;
    }

    public void setBounds(int x, int y, int w, int h) {
        bounds = new Rectangle(x, y, w, h);
    }

    public void setSlot(int n) {
        slot = n;
    }

    public void configure(int x, int y, int w, int h, int address, char c, int pri, int mar, JLabel L) {
        bounds = new Rectangle(x, y, w, h);
        slot = address;
        shortcut = c;
        margin = mar;
        priority = pri;
        label = L;
    }

    public void copyFrom(LayoutCell S) {
        // A fresh Rectangle is made so that shiftX or growWidth on this cell leaves the source
        // cell's bounds alone; the JLabel, however, is shared with the source.
        bounds = new Rectangle(S.bounds);
        slot = S.slot;
        shortcut = S.shortcut;
        margin = S.margin;
        priority = S.priority;
        label = S.label;
    }

    public void shiftX(int delta) {
        bounds.translate(delta, 0);
    }

    public void growWidth(int delta) {
        bounds.setSize(getWidth() + delta, getHeight());
    }

    public int getX() {
        return (int) bounds.getX();
    }

    public int getWidth() {
        return (int) bounds.getWidth();
    }

    public int getHeight() {
        return (int) bounds.getHeight();
    }

    /**
     * bounds stays null until setBounds, configure or copyFrom runs, so getLabel, shiftX,
     * growWidth and the getters must come after one of those.
     */
    public LayoutCell() {
        label = new JLabel();
    }
}
