/*
 * On each action, resets the owning dialog and then applies both selections: the zoom box index as
 * the step and the cursor box index as the style.
 */
package com.jalvoro.javaclient;

import aten.OSDToolBar.ToolBarDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboChangeListener
  implements ActionListener
{
  final ToolBarDialog owner;

  ComboChangeListener(ToolBarDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    this.owner.reset();
    int newIndex = this.owner.zoomBox.getSelectedIndex();
    this.owner.setStep(newIndex);
    newIndex = this.owner.cursorBox.getSelectedIndex();
    this.owner.setStyle(newIndex);
  }
}
