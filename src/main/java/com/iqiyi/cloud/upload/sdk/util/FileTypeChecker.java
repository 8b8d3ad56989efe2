package com.iqiyi.cloud.upload.sdk.util;

import java.net.URLConnection;

/**
 * Tells images, audio and video apart by the MIME type that the file name's extension names.
 */
public class FileTypeChecker {

    public static boolean isImage(String path) {
        return hasType(path, "image/");
    }

    public static boolean isAudio(String path) {
        return hasType(path, "audio/");
    }

    public static boolean isVideo(String path) {
        return hasType(path, "video/");
    }

    private static boolean hasType(String path, String prefix) {
        // Lower-casing makes "A.JPG" look up as "a.jpg". A null path or an unknown extension gives
        // false.
        String type = path == null ? null : URLConnection.guessContentTypeFromName(path.toLowerCase());
        return type != null && type.startsWith(prefix);
    }
}
