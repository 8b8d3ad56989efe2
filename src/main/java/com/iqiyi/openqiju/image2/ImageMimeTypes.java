/*
 * Holds the image MIME types that queryImages keeps: GIF, PNG, JPEG and BMP, plus WebP from API 18
 * on. isSupportedMimeType returns false for null or empty input and matches case-sensitively.
 */
package com.iqiyi.openqiju.image2;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class ImageMimeTypes {
    private static Set<String> supportedMimeTypes = new HashSet<>();

    static {
        supportedMimeTypes.add("image/gif");
        supportedMimeTypes.add("image/png");
        supportedMimeTypes.add("image/jpeg");
        supportedMimeTypes.add("image/bmp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            supportedMimeTypes.add("image/webp");
        }
    }

    public static boolean isSupportedMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) return false;
        return supportedMimeTypes.contains(mimeType);
    }
}
