package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.FrameListener;

import java.awt.image.WritableRaster;

/**
 * Video decoder of the frames and tiles (video types 1 and 4). Pixels are `R G B` (3 bytes) or,
 * when the quality is 2, RGB565 little-endian (2 bytes); the device names the size in the quality
 * byte of a sub-header, the client asks for it with computeQuality (low colour = 2).
 * - Frame (after the 12 34 56 78 magic): rectangles `u16LE x, u16LE y, u16LE w, u16LE h` followed
 *   by w * h pixels, row by row, until the frame ends. A rectangle split over packets is drawn once
 *   it is complete. With product setting 2003 each rectangle is reported to the listener.
 * - Tile: 16 x 16 pixels, row by row, at (cellX * 16, cellY * 16); the tile flags are not needed.
 */
class FrameDecoder {

    boolean idle;
    int protocolVersion;
    private boolean report;
    private FrameListener listener;
    private int bpp = 3;
    private byte[] buf;
    private int pos;
    private int end;
    private long startTime;
    private int duration;
    private int[] pixels = new int[256];

    void attach(int setting2003, FrameListener listener) {
        report = setting2003 != 0;
        this.listener = listener;
    }

    /**
     * Frame kind (1 = type-1 frames) and stage (1 frames, 2/3 tiles) do not change the coding.
     */
    void setFrameKind(int kind) {
    }

    void setStage(int stage) {
    }

    void setSize(int width, int height) {
    }

    int computeQuality(int quality, boolean lowColor) {
        return lowColor ? 2 : 3;
    }

    void setQuality(int quality) {
        bpp = quality == 2 ? 2 : 3;
    }

    void reset() {
        buf = null;
        pos = end = 0;
    }

    /**
     * len counts from buf[0], the magic included; returns the bytes not yet decoded.
     */
    int beginFrame(byte[] buf, int off, int len, boolean last, int width, int height, WritableRaster raster) {
        this.buf = buf;
        pos = off;
        end = len;
        startTime = System.currentTimeMillis();
        return decode(raster);
    }

    /**
     * len = the bytes left over by the last call plus those added since.
     */
    int continueFrame(int len, boolean last, WritableRaster raster) {
        end = pos + len;
        int left = decode(raster);
        if (last) {
            duration = (int) (System.currentTimeMillis() - startTime);
        }
        return left;
    }

    int getFrameDuration() {
        return duration;
    }

    int decodeTile(int flags, int cellX, int cellY, byte[] data, int len, WritableRaster raster) {
        draw(raster, data, 0, cellX * 16, cellY * 16, 16, Math.min(16, len / bpp / 16));
        return 16;
    }

    private int decode(WritableRaster raster) {
        while (end - pos >= 8) {
            int w = word(buf, pos + 4);
            int h = word(buf, pos + 6);
            if (end - pos - 8 < w * h * bpp) {
                break;
            }
            int x = word(buf, pos);
            int y = word(buf, pos + 2);
            draw(raster, buf, pos + 8, x, y, w, h);
            pos += 8 + w * h * bpp;
            if (report) {
                listener.onRegionUpdate(0, x, y, w, h);
            }
        }
        return end - pos;
    }

    private void draw(WritableRaster raster, byte[] data, int off, int x, int y, int w, int h) {
        int cw = Math.min(w, raster.getWidth() - x);
        if (pixels.length < w) {
            pixels = new int[w];
        }
        for (int row = 0; row < h && y + row < raster.getHeight() && cw > 0; row++) {
            for (int i = 0; i < cw; i++) {
                int p = off + (row * w + i) * bpp;
                if (bpp == 3) {
                    pixels[i] = BlockRenderer.rgb(data, p);
                } else {
                    int v = word(data, p);
                    pixels[i] = (v & 0xF800) << 8 | (v & 0x07E0) << 5 | (v & 0x1F) << 3;
                }
            }
            DebugUtil.copyPixels(raster, x, y + row, cw, 1, pixels);
        }
    }

    private static int word(byte[] data, int off) {
        return data[off] & 0xFF | (data[off + 1] & 0xFF) << 8;
    }
}
