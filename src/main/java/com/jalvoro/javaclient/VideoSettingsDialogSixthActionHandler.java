package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to the owning dialog's onPerformanceApplied method.
 */
class VideoSettingsDialogSixthActionHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogSixthActionHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onPerformanceApplied(e); }
}
