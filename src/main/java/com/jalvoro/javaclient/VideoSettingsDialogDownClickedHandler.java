/*
 * Delegates each action event to the owning VideoSettingsDialog's onDownClicked, keeping no state
 * apart from that final owner.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogDownClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogDownClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onDownClicked(e); }
}
