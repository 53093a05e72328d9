package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to plain Enter in the input area, so Enter sends instead of inserting a newline.
 */
class SendKeyAction extends AbstractAction {

    final MessageBoardDialog owner;

    SendKeyAction(MessageBoardDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.owner.sendMessage();
    }
}
