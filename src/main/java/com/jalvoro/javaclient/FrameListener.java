package com.jalvoro.javaclient;

/**
 * Told by a frame decoder which region of the raster it has just drawn.
 */
public interface FrameListener {

    void onRegionUpdate(int frameType, int x, int y, int width, int height);
}
