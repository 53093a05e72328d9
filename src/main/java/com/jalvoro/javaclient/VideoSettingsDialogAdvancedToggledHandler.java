/*
 * Passes each action event to the owning VideoSettingsDialog's onAdvancedToggled, leaving all
 * handling of the event to that method.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogAdvancedToggledHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogAdvancedToggledHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onAdvancedToggled(e); }
}
