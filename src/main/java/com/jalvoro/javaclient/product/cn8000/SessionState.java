package com.jalvoro.javaclient.product.cn8000;

import com.jalvoro.javaclient.ImageGeometry;

/**
 * The server's init message: the screen geometry, the pixel format and the desktop name.
 */
class SessionState {
    ImageGeometry geometry = new ImageGeometry();
    int bitsPerPixel;
    int depth;
    boolean bigEndian;
    boolean trueColor;
    int redMax;
    int greenMax;
    int blueMax;
    int redShift;
    int greenShift;
    int blueShift;
    String name;
}
