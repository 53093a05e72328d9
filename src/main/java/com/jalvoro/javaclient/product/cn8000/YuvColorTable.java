/*
 * Builds integer lookup tables for YUV-to-RGB conversion in 16.16 fixed point, using coefficients
 * close to the ITU-R BT.601 ones. Chroma tables are indexed by the raw byte 0..255, which stands
 * for -128..127.
 */
package com.jalvoro.javaclient.product.cn8000;

public class YuvColorTable {
    int[] redTable = new int[256];
    int[] blueTable = new int[256];
    int[] greenCrTable = new int[256];
    int[] greenCbTable = new int[256];
    int[] gammaTable = new int[256];

    public YuvColorTable() {
        this.buildTables();
    }

    /**
     * Rounds factor × 65536 to the nearest integer. For example, 1.597656 gives 104704.
     */
    int scale(double factor, int scaleFactor) {
        return (int)(factor * scaleFactor + 0.5);
    }

    void buildTables() {
        int scaleFactor = 65536;
        int half = 32768;
        int index = 0;

        int chroma;
        int luma;
        // Red and blue entries are shifted down to whole values. For example, index 0 (chroma
        // -128) gives red (104704 × -128 + 32768) >> 16 = -204. The two green parts stay in 16.16,
        // with the rounding half added only in greenCb, so a caller sums both before shifting.
        for(chroma = -128; index < 256; ++chroma) {
            this.redTable[index] = this.scale(1.597656D, scaleFactor) * chroma + half >> 16;
            this.blueTable[index] = this.scale(2.015625D, scaleFactor) * chroma + half >> 16;
            this.greenCrTable[index] = -this.scale(0.8125D, scaleFactor) * chroma;
            this.greenCbTable[index] = -this.scale(0.390625D, scaleFactor) * chroma + half;
            ++index;
        }

        int gammaIndex = 0;

        for(luma = -16; gammaIndex < 256; ++luma) {
            this.gammaTable[gammaIndex] = this.scale(1.164D, scaleFactor) * luma + half >> 16;
            ++gammaIndex;
        }

        // With both exponents 1.0, the final table maps each index to itself. For example, 200
        // gives 128 + 128 × 72 / 128 = 200. The 255 cap only matters for other exponents.
        double midpoint = 128.0D;
        double lowExponent = 1.0D / 1.0D;
        double highExponent = 1.0D / 1.0D;
        index = 0;

        while((double)index < midpoint) {
            this.gammaTable[index] = (int)(midpoint * Math.pow((double)index / midpoint, lowExponent));
            if (this.gammaTable[index] > 255) {
                this.gammaTable[index] = 255;
            }

            ++index;
        }

        index = (int)midpoint;

        while(index < 256) {
            this.gammaTable[index] = (int)(midpoint + (256.0D - midpoint) * Math.pow(((double)index - midpoint) / (256.0D - (double)128), highExponent));
            if (this.gammaTable[index] > 255) {
                this.gammaTable[index] = 255;
            }

            ++index;
        }

    }

    int getGamma(int index) {
        return this.gammaTable[index];
    }

    int getRed(int index) {
        return this.redTable[index];
    }

    int getBlue(int index) {
        return this.blueTable[index];
    }

    int getGreenCr(int index) {
        return this.greenCrTable[index];
    }

    int getGreenCb(int index) {
        return this.greenCbTable[index];
    }
}
