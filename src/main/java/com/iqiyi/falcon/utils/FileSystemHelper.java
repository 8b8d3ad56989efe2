/*
 * Wraps the native fshelper library for a 64-bit check, symlinks, chmod and 7z extraction,
 * alongside a pure-Java SHA-256 file check. The static block tries to load the library once and
 * records the outcome in soLoaded. chmodFolder and extra7Zip check that flag and return a failure
 * value instead of calling native code when loading failed; the other native methods are called
 * directly with no such check.
 */
package com.iqiyi.falcon.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class FileSystemHelper {

    /**
     * Stays false if loadLibrary throws; the Throwable is printed and swallowed, so class
     * initialization itself still succeeds.
     */
    private static boolean soLoaded = false;
    static {
        try {
            System.loadLibrary("fshelper");
            soLoaded = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static native boolean is64bit();

    public static native boolean symlink(String linkTarget, String linkPath);

    /**
     * 检查指定文件的sha256值是否与期望的值匹配
     * @param destFile
     * @param sha256
     * @return
     */
    public static boolean checkSha256(File destFile, String sha256){
        // A null or empty expected hash skips hashing entirely and counts as a match.
        if(TextUtils.isEmpty(sha256)) {
            return true;
        }
        MessageDigest md;
        FileInputStream fis = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            byte[] dataBytes = new byte[1024*256];
            int nread = 0;
            fis = new FileInputStream(destFile);
            // Reads the file in 256 KB chunks and feeds only the bytes actually read into the
            // digest.
            while ((nread = fis.read(dataBytes)) > 0) {
                md.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits so that substring(1) always keeps two, e.g.
                // byte 0x0a gives 10+256=266, "10a", then "0a".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            String sha256Checksum = sb.toString();
            Log.e("SHA256", sha256Checksum);
            // The comparison ignores case, so an upper-case expected hash still matches the
            // lower-case hex built above.
            return sha256.equalsIgnoreCase(sha256Checksum);

        } catch (IOException e) {
            e.printStackTrace();
            // A read or open failure counts as a mismatch.
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                }
            }
        }
        return true;
    }

    public static boolean chmodFolder(File folder, String mode, boolean deep) {
        if(!soLoaded) {
            return false;
        }
        // The result for the folder itself starts the overall result; each child's result is then
        // ANDed in.
        boolean allSuccess = chmod(folder.getAbsolutePath(), mode);
        if(folder.isDirectory() && deep)
        {
            // With deep set, each directory ends at 0755 whatever mode is, and the result of this
            // second call is not counted in allSuccess.
            chmod(folder.getAbsolutePath(), "0755");
            File[] children = folder.listFiles();
            // listFiles returns null when the directory can't be listed, in which case its
            // children are left untouched.
            if(children != null) {
                for(File child : children) {
                    // The non-short-circuit &= still recurses into every child after an earlier
                    // failure.
                    allSuccess &= chmodFolder(child, mode, deep);
                }
            }
        }
        return allSuccess;
    }

    /**
     * 调用c库函数chmod
     * @param dest_path
     * @param mode
     * @return
     */
    public static native boolean chmod(String dest_path, String mode);


    /**
     * 检查so的加载结果，并调用原始的jni方法extra7z
     * @return 成功返回1，失败返回0，so未加载返回-1
     * */
    public static int extra7Zip (String filePath, String outPath) {
        // -1 keeps "library not loaded" distinct from an extraction that ran and failed (0).
        if(!soLoaded) {
            return -1;
        }

        boolean success = extra7z(filePath, outPath);
        if(success) {
            return 1;
        }
        return 0;
    }

    public static native boolean extra7z(String zipFilename, String outPath);
}
