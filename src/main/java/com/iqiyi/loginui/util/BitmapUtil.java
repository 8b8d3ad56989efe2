/*
 * Decodes image bytes at reduced resolution in two passes: the first reads only the dimensions,
 * calculateInSampleSize turns them into a sampling factor, and the second decodes the pixels with
 * that factor.
 */
package com.iqiyi.loginui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    public static Bitmap decodeSampledBitmap(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 只获取bitmap的宽高等信息
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > maxHeight || width > maxWidth) {
            final int halfHeight = Math.round((float) height / (float) maxHeight);
            final int halfWidth = Math.round((float) width / (float) maxWidth);
            // Each side's ratio to its limit is rounded and the smaller is kept, e.g. 4000x3000
            // against 1000x1000 gives 4 and 3, so 3; images within both limits keep 1.
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }
        return inSampleSize;
    }
}
