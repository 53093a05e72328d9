package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to the owning dialog's onDownClicked method.
 */
class VideoSettingsDialogNinthActionHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogNinthActionHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onDownClicked(e); }
}
