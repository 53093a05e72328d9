/*
 * When the watched parent is resized, moves the TimedMessagePanel to its current location through
 * moveTo, which clamps it inside the new bounds.
 */
package aten.utils;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class TimedMessageResizeListener extends ComponentAdapter {

    final TimedMessagePanel owner;

    TimedMessageResizeListener(TimedMessagePanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        Point p = owner.getLocation();
        owner.moveTo(p.x, p.y);
    }
}
