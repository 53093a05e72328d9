/*
 * Hands each action event straight to the owning VideoSettingsDialog's onSaveAsClicked, storing
 * nothing but that final owner.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogSaveAsClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogSaveAsClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onSaveAsClicked(e); }
}
