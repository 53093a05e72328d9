package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes Cancel button presses to WaitDialog.onCancel.
 */
class CancelListener implements ActionListener {

    final WaitDialog dialog;

    CancelListener(WaitDialog waitdialog) {
        dialog = waitdialog;
    }

    public void actionPerformed(ActionEvent event) {
        dialog.onCancel(event);
    }
}
