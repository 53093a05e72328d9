/*
 * Passes every mouse move to the owning ToolBarDialog's handleMouseMove; drags get no handling
 * here, since only mouseMoved is overridden.
 */
package com.jalvoro.javaclient;

import aten.OSDToolBar.ToolBarDialog;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class CanvasMouseMotionAdapter extends MouseMotionAdapter
{
  final ToolBarDialog owner;

  CanvasMouseMotionAdapter(ToolBarDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    this.owner.handleMouseMove(e);
  }
}
