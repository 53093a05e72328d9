package com.jalvoro.javaclient.product.session;

/**
 * Decoder of the 16x16 small blocks (video type 3) into the block's current pixels. After the
 * block's u8 coding byte: 254 = fill, the data is `R G B` for every pixel of the block; any other
 * value = sparse, the data is entries `u8 index (y * 16 + x), R, G, B` up to its length.
 */
class BlockRenderer {

    private int[] pixels;
    private int base;
    private int stride;

    void reset() {
        pixels = null;
    }

    void loadPixels(int x, int y, int stride, int[] pixels) {
        this.pixels = pixels;
        this.stride = stride;
        base = y * stride + x;
    }

    /**
     * last and mask are passed by Video (true, 0x8000) and not needed by the fill coding.
     */
    void decodeFill(byte[] data, short len, short count, boolean last, short mask) {
        if (len < 3) {
            return;
        }
        for (int i = 0; i < count; i++) {
            pixels[base + i / 16 * stride + i % 16] = rgb(data, 0);
        }
    }

    void decodeRaw(byte[] data, short len, short count, boolean last, short mask) {
        for (int p = 0; p + 4 <= len; p += 4) {
            int i = data[p] & 0xFF;
            if (i < count) {
                pixels[base + i / 16 * stride + i % 16] = rgb(data, p + 1);
            }
        }
    }

    static int rgb(byte[] data, int off) {
        return (data[off] & 0xFF) << 16 | (data[off + 1] & 0xFF) << 8 | data[off + 2] & 0xFF;
    }
}
