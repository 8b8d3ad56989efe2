/*
 * Doubles the width and height of an ARGB_8888 bitmap through a native library loaded once at
 * class init. The input comes back unchanged if the library is missing, reports no zoom support,
 * the config differs, allocation runs out of memory, or the native call fails, so callers compare
 * identity to see whether zooming happened.
 */
package com.iqiyi.telvelia.api;

import android.graphics.Bitmap;
import android.util.Log;

public class ZoomFilter {

    /**
     * Set only after the library loads; isNativeSupported checks it first, so no native method
     * runs when loading failed.
     */
    private static boolean sLoaded;

    static {
        // Without the native library the filter takes its own no-zoom path below.
        try {
            System.loadLibrary("telvelia");
            sLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("TelveLia", "ZoomFilter: native library not loaded");
        }
    }

    private static native int nativeSupportZoom();

    private static native int nativeBitmapZoom(Bitmap src, Bitmap dst);

    private static boolean isNativeSupported() {
        // Support is queried natively on every call rather than cached.
        return sLoaded && ZoomFilter.nativeSupportZoom() > 0;
    }

    private static boolean isArgb8888(Bitmap bitmap) {
        return bitmap.getConfig() == Bitmap.Config.ARGB_8888;
    }

    public static Bitmap zoomBitmap(Bitmap inputBitmap) {
        if (inputBitmap == null) {
            Log.e("TelveLia", "ZoomFilter: input bitmap is null!");
            return null;
        }

        if (!ZoomFilter.isNativeSupported() || !ZoomFilter.isArgb8888(inputBitmap)) return inputBitmap;

        // Output is upscaled to twice the input size in each dimension
        int srcWidth = inputBitmap.getWidth();
        int srcHeight = inputBitmap.getHeight();
        // For example, a 640x360 input yields a 1280x720 output.
        int dstWidth = srcWidth * 2;
        int dstHeight = srcHeight * 2;
        Log.i("TelveLia", "ZoomFilter: srcWidth = " + srcWidth + " srcHeight = " + srcHeight + " dstWidth = " + dstWidth + " dstHeight = " + dstHeight + " color = " + inputBitmap.getConfig());

        try {
            Bitmap outputBitmap = Bitmap.createBitmap(dstWidth, dstHeight, inputBitmap.getConfig());

            int ret = ZoomFilter.nativeBitmapZoom(inputBitmap, outputBitmap);
            if (ret < 0) {
                // Frees the discarded output's pixels because only the input is returned.
                outputBitmap.recycle();
                return inputBitmap;
            }

            return outputBitmap;
        } catch (OutOfMemoryError e) {
            Log.e("TelveLia", "ZoomFilter: createBitmap OutOfMemory!");
            return inputBitmap;
        }

    }

}
