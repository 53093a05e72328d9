package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the button action to toggleKmLock on the dialog it was built with.
 */
class ActionForwarderA implements ActionListener {
  final MessageBoardDialog adaptee;
  
  ActionForwarderA(MessageBoardDialog mbd) {
    this.adaptee = mbd;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    adaptee.toggleKmLock(e);
  }
}
