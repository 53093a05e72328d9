/*
 * Delegates each action event to the owning VideoSettingsDialog's onRefreshToggled, holding only a
 * final reference to that dialog.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogRefreshToggledHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogRefreshToggledHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onRefreshToggled(e); }
}
