/*
 * Holds a camera frame's luminance bytes and a crop rectangle, and can mirror that rectangle in
 * place in the caller's array when built. It turns the crop into opaque grey ARGB pixels on
 * request. The constructor checks only that the rectangle's right and bottom edges fit.
 */
package com.zbar.lib.bitmap;

/**
 * Cuts the scanned rectangle out of a camera frame's grey (Y) plane as ARGB pixels, for saving the
 * code's picture.
 */
public final class QrCropper {
    private final byte[] yuvData;
    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public QrCropper(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height,
                     boolean reverseHorizontal) {
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        if (reverseHorizontal) {
            reverseHorizontal();
        }
    }

    public int[] getCroppedPixels() {
        int[] pixels = new int[width * height];
        // Row y of the crop starts at (top + y) * dataWidth + left, because the Y plane stores one
        // byte per pixel, row after row.
        int inputOffset = top * dataWidth + left;
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            for (int x = 0; x < width; x++) {
                int grey = yuvData[inputOffset + x] & 0xff;
                // The grey value goes into R, G and B, so grey 0x80 gives 0xFF808080.
                pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
            }
            inputOffset += dataWidth;
        }
        return pixels;
    }

    public int getCroppedWidth() {
        return width;
    }

    public int getCroppedHeight() {
        return height;
    }

    /**
     * Swaps bytes across each row's middle, and with an odd width the centre byte stays put. It
     * changes yuvData itself, so the caller's array ends up mirrored too.
     */
    private void reverseHorizontal() {
        for (int y = 0, rowStart = top * dataWidth + left; y < height; y++, rowStart += dataWidth) {
            int middle = rowStart + width / 2;
            for (int x1 = rowStart, x2 = rowStart + width - 1; x1 < middle; x1++, x2--) {
                byte temp = yuvData[x1];
                yuvData[x1] = yuvData[x2];
                yuvData[x2] = temp;
            }
        }
    }
}
