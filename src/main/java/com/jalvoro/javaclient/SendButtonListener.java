package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the dialog's message when the Send button is clicked.
 */
class SendButtonListener implements ActionListener {

        final MessageBoardDialog owner;

        SendButtonListener(MessageBoardDialog owner) {
            this.owner = owner;
        }

    @Override
        public void actionPerformed(ActionEvent e) {
            this.owner.onSendAction(e);
        }
    }
