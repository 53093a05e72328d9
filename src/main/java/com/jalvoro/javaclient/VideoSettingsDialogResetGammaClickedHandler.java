/*
 * Sends each action event unchanged to onResetGammaClicked on the owner VideoSettingsDialog, which
 * does all the handling; this class keeps no state.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogResetGammaClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogResetGammaClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onResetGammaClicked(e); }
}
