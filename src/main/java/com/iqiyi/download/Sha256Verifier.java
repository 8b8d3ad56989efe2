/*
 * Computes a file's SHA-256 and compares it, ignoring case, with an expected hex string; a
 * finished download is accepted or rejected by the result.
 */
package com.iqiyi.download;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Verifier
{
    /**
     * 校验并生成指定文件的sha256
     *
     * @return 校验是否通过
     */
    public static boolean verifySha256(File toDigestFile, String digest256)
    {
        //参数校验
        if(TextUtils.isEmpty(digest256)) {
            // An empty or null expected digest skips hashing and counts as a pass.
            return true;
        }
        boolean result = true;
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Reads in 256 KB chunks, so large files are hashed without being loaded whole.
            byte[] buffer = new byte[256 * 1024];
            fis = new FileInputStream(toDigestFile);
            int count = 0;
            while ((count = fis.read(buffer)) > 0)
            {
                md.update(buffer, 0, count);
            }
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
            {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving two lowercase digits per byte; e.g. byte 0x0A becomes 0x10A, then "10a",
                // then "0a".
                hexString.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16).substring(1));
            }
            String result_sha256 = hexString.toString();
            Log.e("SHA256", result_sha256);
            result = digest256.equalsIgnoreCase(result_sha256);
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure, including a missing file, counts as a mismatch.
            result = false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
