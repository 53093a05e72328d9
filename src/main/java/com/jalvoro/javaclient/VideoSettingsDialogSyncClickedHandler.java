/*
 * Relays each action event unchanged to onSyncClicked of the VideoSettingsDialog passed to its
 * constructor, and does nothing else.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogSyncClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogSyncClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onSyncClicked(e); }
}
