/*
 * Hands each ItemEvent, whether selection or deselection, to onPresetItemChanged on the owning
 * VideoSettingsDialog without any filtering.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VideoSettingsDialogPresetItemChangedHandler implements ItemListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogPresetItemChangedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void itemStateChanged(ItemEvent e) { owner.onPresetItemChanged(e); }
}
