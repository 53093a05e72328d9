package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event to the owning dialog's onOkClicked method.
 */
class VideoSettingsDialogSecondActionHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogSecondActionHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onOkClicked(e); }
}
