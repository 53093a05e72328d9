package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboChangeListener
  implements ActionListener
{
  final RemoteCanvas owner;

  ComboChangeListener(RemoteCanvas owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Settings are refreshed first, then the size is applied before the mode.
    this.owner.refreshSettings();
    int newIndex = this.owner.sizeCombo.getSelectedIndex();
    this.owner.applySizeIndex(newIndex);
    newIndex = this.owner.modeCombo.getSelectedIndex();
    this.owner.applyModeIndex(newIndex);
  }
}
