/*
 * Reads a photo's EXIF rotation as degrees, rotates bitmaps, and blurs them. blur copies the
 * pixels into an int array and runs boxBlur horizontally, then vertically, three times. It
 * ping-pongs between two buffers so that pix holds the result after each round, then writes the
 * pixels back.
 */
package com.iqiyi.openqiju.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap helpers: EXIF orientation, rotation, and a blur in Java (three box-blur passes each way,
 * close to a Gaussian of the radius).
 */
public class BlurUtils {

    public static int readOrientation(String path) {
        try {
            // Only the three plain rotations give degrees; flips, transposes, a missing tag or an
            // unreadable file give 0.
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Blurs the bitmap in place when it is mutable (else a blurred copy) and returns it.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        // The bitmap is copied only when it is immutable, since setPixels needs a mutable bitmap.
        Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth();
        int h = out.getHeight();
        // Each of the three passes takes a third of the radius: radius 30 gives r = 10, a 21-pixel
        // window, and any radius under 6 still gives r = 1.
        int r = Math.max(1, Math.min(radius / 3, Math.max(w, h)));
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        out.getPixels(pix, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pix, tmp, w, h, r, true);
            boxBlur(tmp, pix, w, h, r, false);
        }
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * A sliding mean along each row or column: the window sum is built once, then each step
     * subtracts the leaving sample and adds the entering one, so the cost does not grow with r.
     * Positions past the ends are clamped, which repeats the edge pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * w : line;
            long a = 0, rr = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + Math.max(0, Math.min(len - 1, i)) * step];
                a += p >>> 24; rr += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            int n = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                // Integer division truncates, so each pass may lower a channel by one level.
                dst[base + i * step] = (int) ((a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (b / n));
                int pOut = src[base + Math.max(0, i - r) * step];
                int pIn = src[base + Math.min(len - 1, i + r + 1) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                rr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }
}
