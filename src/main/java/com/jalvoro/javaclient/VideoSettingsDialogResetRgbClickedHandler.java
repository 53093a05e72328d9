/*
 * Forwards each action event to the owning VideoSettingsDialog's onResetRgbClicked, adding nothing
 * beyond the stored final owner reference.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogResetRgbClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogResetRgbClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onResetRgbClicked(e); }
}
