/*
 * Computes a file's SHA-256 digest as hex text, reading the file in 8192-byte chunks so memory use
 * stays flat for large files. hashFile lowercases the uppercase output of toHex. It returns an
 * empty string if the algorithm lookup or the file read fails.
 */
package com.telvelia.sdk.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Util {
    /**
     * 获取文件SHA值
     */
    public static String hashFile(File file) {
        MessageDigest messageDigest = null;
        FileInputStream inputStream = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, len);
            }
            return toHex(messageDigest.digest()).toLowerCase();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This line is reached only after a caught exception. The empty result never equals a
        // non-empty expected checksum.
        return "";
    }

    public static String toHex(byte[] hashInBytes) {
        StringBuffer sb = new StringBuffer(hashInBytes.length);
        for (int i = 0; i < hashInBytes.length; i++) {
            // Masking with 0xff undoes sign extension, so byte -1 becomes 255 and gives "ff". Byte
            // 10 gives "a", which becomes "A" and is then padded to "0A".
            String hex = Integer.toHexString(0xff & hashInBytes[i]);
            if (hex.length() < 2)
                sb.append(0);
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }
}
