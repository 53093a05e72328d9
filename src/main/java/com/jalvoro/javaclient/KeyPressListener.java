package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeyPressListener
  implements ActionListener
{
  final RemoteCanvas owner;

  KeyPressListener(RemoteCanvas owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Sends the stored key event as a press each time the action fires.
    this.owner.sendKeyEvent(2, this.owner.keyEvent.getKeyCode(), 
      this.owner.keyEvent.getKeyChar(), this.owner.keyEvent.getKeyLocation(), true);
  }
}
