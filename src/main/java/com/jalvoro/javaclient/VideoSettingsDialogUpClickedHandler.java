/*
 * Delegates each action event to the owner VideoSettingsDialog's onUpClicked, keeping no state
 * apart from that final reference.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogUpClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogUpClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onUpClicked(e); }
}
