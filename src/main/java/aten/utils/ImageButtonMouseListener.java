/*
 * Drives an ImageButton from mouse events: entering and leaving set its hovered flag, a click
 * calls handleClick, and each event then repaints the button's grandparent.
 */
package aten.utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ImageButtonMouseListener extends MouseAdapter {

    final ImageButton owner;

    ImageButtonMouseListener(ImageButton owner) {
        super();
        this.owner = owner;
    }

    public void mouseEntered(MouseEvent e) {
          owner.hovered = true;
          owner.getParent().getParent().repaint();
  }

  public void mouseExited(MouseEvent e) {
      owner.hovered = false;
      owner.getParent().getParent().repaint();
  }

  public void mouseClicked(MouseEvent e) {
      owner.handleClick(e);
      owner.getParent().getParent().repaint();
  }
}
