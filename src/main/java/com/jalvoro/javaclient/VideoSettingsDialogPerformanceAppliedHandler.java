/*
 * Passes each action event unchanged to onPerformanceApplied on the VideoSettingsDialog given at
 * construction, with no logic of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogPerformanceAppliedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogPerformanceAppliedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onPerformanceApplied(e); }
}
