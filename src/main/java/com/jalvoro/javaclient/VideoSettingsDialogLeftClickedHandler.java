/*
 * Forwards each action event to onLeftClicked on the owning VideoSettingsDialog, adding no checks
 * or state of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogLeftClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogLeftClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onLeftClicked(e); }
}
