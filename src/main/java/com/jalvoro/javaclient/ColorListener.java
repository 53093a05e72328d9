package com.jalvoro.javaclient;

/**
 * Receives the RGB gains chosen in the video settings dialogs.
 */
public interface ColorListener extends GammaData {
    void applyGains(int blue, int red, int green);
}
