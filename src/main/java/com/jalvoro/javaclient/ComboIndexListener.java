package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboIndexListener
  implements ActionListener
{
  final RemoteCanvas owner;

  ComboIndexListener(RemoteCanvas owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only the mode is applied here; the size is left unchanged.
    int pos = this.owner.modeCombo.getSelectedIndex();
    this.owner.applyModeIndex(pos);
  }
}
