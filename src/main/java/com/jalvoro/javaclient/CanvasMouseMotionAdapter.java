package com.jalvoro.javaclient;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class CanvasMouseMotionAdapter extends MouseMotionAdapter
{
  final RemoteCanvas owner;

  CanvasMouseMotionAdapter(RemoteCanvas owner)
  {
    this.owner = owner;
  }

  /**
   * Only plain moves are forwarded. Drags use the adapter's empty default.
   */
  @Override
  public void mouseMoved(MouseEvent e)
  {
    this.owner.handleMouseMove(e);
  }
}
