/*
 * Reports whether a path names an existing regular file; an empty or null path, a missing path or
 * a directory gives false.
 */
package com.iqiyi.upload.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {
    @SuppressWarnings("unused")
    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        return file.exists() && file.isFile();
    }
}
