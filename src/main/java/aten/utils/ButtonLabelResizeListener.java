package aten.utils;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ButtonLabelResizeListener extends ComponentAdapter {

    final ButtonLabel owner;

    ButtonLabelResizeListener(ButtonLabel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        Point p = owner.getLocation();
        owner.moveTo(p.x, p.y);
    }
}
