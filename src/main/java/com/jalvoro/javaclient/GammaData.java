package com.jalvoro.javaclient;

/**
 * Source of the gamma curve shown by a GammaView.
 */
public interface GammaData {
}
