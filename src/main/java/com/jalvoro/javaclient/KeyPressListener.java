/*
 * On its action event, sends the owner's stored keyEvent as a key press through the owner's
 * sendKey, passing the owner itself as the component.
 */
package com.jalvoro.javaclient;

import aten.OSDToolBar.ToolBarDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeyPressListener
  implements ActionListener
{
  final ToolBarDialog owner;

  KeyPressListener(ToolBarDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    this.owner.sendKey(this.owner, 0, this.owner.keyEvent.getKeyCode(), 
      this.owner.keyEvent.getKeyChar(), this.owner.keyEvent.getKeyLocation(), true);
  }
}
