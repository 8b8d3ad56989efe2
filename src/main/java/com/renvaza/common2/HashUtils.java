/*
 * Computes the MD5 digest of a string with the JDK MessageDigest and renders it as 32 lowercase
 * hex characters; md5Bytes does the hashing and md5Hex the formatting.
 */
package com.renvaza.common2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public static String md5Hex(String input)
    {
        byte[] bytes = md5Bytes(input);
        // A null input, or a runtime without MD5, gives "" instead of a hash.
        if (null == bytes) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF maps the signed byte to 0..255, e.g. byte -1 becomes 255, written
            // "ff".
            int val = (bytes[i] & 0xFF);
            // Values below 16 get a leading zero so every byte yields two characters, e.g. 10
            // becomes "0a".
            if (val < 16) sb.append("0");
            sb.append(Long.toString(val, 16));
        }
        return sb.toString();
    }

    private static byte[] md5Bytes(String input)
    {
        if (null == input) return null;
        byte[] bytes = input.getBytes();
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            return md.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
