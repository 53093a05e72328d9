/*
 * Applies only the cursor box's selected index as the dialog's style; unlike ComboChangeListener,
 * it neither resets nor changes the step.
 */
package com.jalvoro.javaclient;

import aten.OSDToolBar.ToolBarDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboIndexListener
  implements ActionListener
{
  final ToolBarDialog owner;

  ComboIndexListener(ToolBarDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    int pos = this.owner.cursorBox.getSelectedIndex();
    this.owner.setStyle(pos);
  }
}
