/*
 * Builds the app folder path under external storage and a Filter folder inside it, creating that
 * folder on demand. It also checks a file against an expected SHA-256 text. The folder name is
 * filled in on first use. The downloader calls getFilterDir many times, so ensureDir runs on every
 * call.
 */
package com.telvelia.sdk.model.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StorageUtils {
    private static String appFolderName;

    public static String getAppFolderName() {
        if (TextUtils.isEmpty(appFolderName)) {
            StorageUtils.appFolderName = "TelveLia";
        }
        return appFolderName;
    }

    /**
     * get filter dir path, creating it if needed
     */
    public static String getFilterDir(Context context) {
        // The path is the external storage root, then the app folder, then Filter, e.g.
        // <root>/TelveLia/Filter.
        String pluginPath = resolveSubPath("Filter");
        ensureDir(pluginPath);
        return pluginPath;
    }

    public static String resolveSubPath(String subPath) {
        return getRootDir() + File.separator + subPath;
    }

    /**
     * check中文件的完整性
     */
    public static boolean checkFileIntegrity(File file, String expectSha256) {
        String sha256 = Sha256Util.hashFile(file);
        // The comparison is exact and case-sensitive against the lowercase hex from hashFile, so
        // an uppercase expected checksum never matches. A hashing failure gives an empty string
        // and also fails.
        return sha256.equals(expectSha256);
    }

    private static String getRootDir() {
        return Environment.getExternalStorageDirectory().toString() + File.separator + getAppFolderName();
    }


    /**
     * If a plain file sits at the directory path, it is deleted and the directory is created in
     * its place.
     */
    private static void ensureDir(String dirPath) {
        File file = new File(dirPath);
        //1.目录不存在，新建
        if (!file.exists()) {
            file.mkdirs();
        }
        //2.存在，但不是文件夹，删除，新建
        if (!file.isDirectory()) {
            file.delete();
            file.mkdirs();
        }
    }


}
