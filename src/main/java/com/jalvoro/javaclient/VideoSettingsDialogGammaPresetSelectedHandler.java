/*
 * Relays each ItemEvent, selection and deselection alike, to the owner VideoSettingsDialog's
 * onGammaPresetSelected without checking which one it is.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VideoSettingsDialogGammaPresetSelectedHandler implements ItemListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogGammaPresetSelectedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void itemStateChanged(ItemEvent e) { owner.onGammaPresetSelected(e); }
}
