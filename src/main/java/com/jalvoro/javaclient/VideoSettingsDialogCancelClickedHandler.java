/*
 * Hands each action event unchanged to onCancelClicked on the VideoSettingsDialog it was
 * constructed with; nothing else happens here.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogCancelClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogCancelClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onCancelClicked(e); }
}
