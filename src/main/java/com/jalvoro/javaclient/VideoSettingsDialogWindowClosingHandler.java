/*
 * Overrides only windowClosing from WindowAdapter, handing each closing event to
 * VideoSettingsDialog.onWindowClosing; other window events do nothing.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class VideoSettingsDialogWindowClosingHandler extends WindowAdapter {
    final VideoSettingsDialog owner;

    VideoSettingsDialogWindowClosingHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void windowClosing(WindowEvent e) { owner.onWindowClosing(e); }
}
