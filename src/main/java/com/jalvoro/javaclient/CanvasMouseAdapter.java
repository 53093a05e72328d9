/*
 * Forwards mouse events from a component to its ToolBarDialog: presses and releases go to
 * handleMouse with true and false, and exits go to handleMouseExit. Entering, pressing and
 * releasing each request focus for the dialog, and entering also consumes the event.
 */
package com.jalvoro.javaclient;

import aten.OSDToolBar.ToolBarDialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CanvasMouseAdapter extends MouseAdapter
{
  final ToolBarDialog owner;

  CanvasMouseAdapter(ToolBarDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    e.consume();
    this.owner.requestFocusInWindow();
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    this.owner.handleMouse(e, true);
    this.owner.requestFocusInWindow();
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
    this.owner.handleMouseExit(e);
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    this.owner.handleMouse(e, false);
    this.owner.requestFocusInWindow();
  }
}
