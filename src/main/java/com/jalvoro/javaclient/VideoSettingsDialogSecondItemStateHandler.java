package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards each item state change to the owning dialog's onGammaPresetSelected method.
 */
class VideoSettingsDialogSecondItemStateHandler implements ItemListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogSecondItemStateHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void itemStateChanged(ItemEvent e) { owner.onGammaPresetSelected(e); }
}
