/*
 * Computes MD5 digests as lowercase hex, either of a string's bytes in the platform default
 * charset or of a file's contents read in 1024-byte chunks.
 */
package com.iqiyi.openqiju.utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

  public static String md5Hex(String str) {
    byte[] md5Bytes = md5Bytes(str);
    // Null input gives an empty string rather than null.
    if (md5Bytes == null) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < md5Bytes.length; i++) {
      // Each byte yields two hex digits, and values below 0x10 need a leading zero. So 0x0a
      // becomes "0a" rather than "a", which keeps the result at 32 characters.
      if ((md5Bytes[i] & 0xff) < 0x10) {
        result.append("0");
      }
      result.append(Long.toString(md5Bytes[i] & 0xff, 16));
    }
    return result.toString();
  }

  public static byte[] md5Bytes(String str) {
    if (str == null)
      return null;

    byte[] buffer = str.getBytes();
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
      md5.update(buffer);
      byte[] bytes = md5.digest();
      return bytes;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static String fileMd5(File file) {
    // Returns null for a missing path or a directory, and also for any read or digest error.
    if (!file.isFile()) {
      return null;
    }
    MessageDigest digest = null;
    FileInputStream in = null;
    byte buffer[] = new byte[1024];
    int len;
    try {
      digest = MessageDigest.getInstance("MD5");
      in = new FileInputStream(file);
      while ((len = in.read(buffer, 0, 1024)) != -1) {
        digest.update(buffer, 0, len);
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    // Signum 1 keeps the digest positive, and %032x restores any leading zeros to give 32 digits.
    return String.format("%032x", new BigInteger(1, digest.digest()));
  }
}
