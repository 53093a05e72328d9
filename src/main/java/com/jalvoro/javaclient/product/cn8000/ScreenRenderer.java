package com.jalvoro.javaclient.product.cn8000;

import java.awt.image.WritableRaster;

/**
 * Draws an encoding-21 rectangle into the frame's raster.
 *
 * Wire format of the rectangle data (after its 4-byte length): an 8-byte plain header, then
 * the body. CN8000ProductImp decrypts the whole 16-byte blocks of the body (RC4 with the
 * session key, the cipher starting afresh for each rectangle); bytes past the last whole block
 * are plain.
 * - header: int block count n (big-endian), 4 reserved bytes.
 * - body: n blocks of 16x16 pixels, each a byte column and a byte row (in 16-pixel units), then
 *   256 pixels row by row, each as Y, Cb, Cr bytes (converted with YuvColorTable).
 * After drawing, the product hears the block count and the bounds of the changed blocks.
 */
class ScreenRenderer {
    static final int BLOCK = 16;
    final CN8000ProductImp product;
    final YuvColorTable colors = new YuvColorTable();
    int displaySetting;
    boolean modeFlag;

    ScreenRenderer(CN8000ProductImp product) {
        this.product = product;
    }

    void draw(byte[] buf, int w, int h, WritableRaster raster) {
        int count = (buf[0] & 255) << 24 | (buf[1] & 255) << 16 | (buf[2] & 255) << 8 | buf[3] & 255;
        int pos = 8;
        int minX = w, minY = h, maxX = 0, maxY = 0;
        int[] pixel = new int[raster.getNumBands()];
        if (pixel.length > 3) {
            pixel[3] = 255;
        }
        int width = Math.min(w, raster.getWidth());
        int height = Math.min(h, raster.getHeight());
        for (int i = 0; i < count; i++) {
            int bx = (buf[pos++] & 255) * BLOCK;
            int by = (buf[pos++] & 255) * BLOCK;
            for (int y = by; y < by + BLOCK; y++) {
                for (int x = bx; x < bx + BLOCK; x++, pos += 3) {
                    if (x < width && y < height) {
                        toRgb(buf[pos] & 255, buf[pos + 1] & 255, buf[pos + 2] & 255, pixel);
                        raster.setPixel(x, y, pixel);
                    }
                }
            }
            minX = Math.min(minX, bx);
            minY = Math.min(minY, by);
            maxX = Math.max(maxX, Math.min(bx + BLOCK, w));
            maxY = Math.max(maxY, Math.min(by + BLOCK, h));
        }
        if (count > 0) {
            product.onRegionUpdate(count, minX, minY, maxX - minX, maxY - minY);
        }
    }

    void toRgb(int luma, int cb, int cr, int[] pixel) {
        int y = colors.getGamma(luma);
        pixel[0] = clamp(y + colors.getRed(cr));
        pixel[1] = clamp(y + (colors.getGreenCb(cb) + colors.getGreenCr(cr) >> 16));
        pixel[2] = clamp(y + colors.getBlue(cb));
    }

    static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}
