package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to the owning dialog's onUpClicked method.
 */
class VideoSettingsDialogEleventhActionHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogEleventhActionHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onUpClicked(e); }
}
