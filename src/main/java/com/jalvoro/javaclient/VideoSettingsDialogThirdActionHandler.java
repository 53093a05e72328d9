package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to the owning dialog's onCancelClicked method.
 */
class VideoSettingsDialogThirdActionHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogThirdActionHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onCancelClicked(e); }
}
