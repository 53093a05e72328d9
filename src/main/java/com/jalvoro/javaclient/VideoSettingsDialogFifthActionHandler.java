package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to the owning dialog's onSyncClicked method.
 */
class VideoSettingsDialogFifthActionHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogFifthActionHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onSyncClicked(e); }
}
