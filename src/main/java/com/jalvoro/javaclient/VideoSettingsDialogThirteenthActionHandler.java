package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to the owning dialog's onRightClicked method.
 */
class VideoSettingsDialogThirteenthActionHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogThirteenthActionHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onRightClicked(e); }
}
