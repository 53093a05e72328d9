package com.jalvoro.javaclient;

/**
 * Runs on its own thread; for a modal dialog, run blocks until the dialog closes.
 */
class ShowDialogTask implements Runnable {

    final WaitDialog dialog;

    ShowDialogTask(WaitDialog waitdialog) {
        super();
        dialog = waitdialog;
    }

    public void run() {
        dialog.setVisible(true);
    }
}
