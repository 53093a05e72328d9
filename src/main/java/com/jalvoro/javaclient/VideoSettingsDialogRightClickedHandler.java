/*
 * Passes each action event to onRightClicked on the VideoSettingsDialog given at construction,
 * with no checks of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogRightClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogRightClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onRightClicked(e); }
}
