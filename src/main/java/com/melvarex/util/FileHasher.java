/*
 * Computes the SHA-256 digest of a file's contents and returns it as a lower-case hex string,
 * reading the file in 8192-byte chunks. If the algorithm is missing or a read fails, the stack
 * trace is printed and an empty string is returned. toHex turns each byte into two upper-case hex
 * digits.
 */
package com.melvarex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {
    
    public static String computeSha256(File file){
        FileInputStream input = null;
        String hash = "";
        
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            input = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len = 0;
            while((len = input.read(buffer))!= -1){
                messageDigest.update(buffer, 0, len);
            }
            byte[] raw = messageDigest.digest();
            // toHex produces upper-case digits, so they are lower-cased here.
            hash = toHex(raw).toLowerCase();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // input is still null if the FileInputStream constructor threw. Closing it in finally
            // releases the file on both the success and the error path.
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return hash;
    }
    
    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length);
        for (int i=0;i<bytes.length;i++) {
             // Masking turns a signed byte into 0..255, so -1 becomes 255, which is "ff".
             int b = bytes[i]&0xff;
             String hex = Integer.toHexString(b);
             // Single-digit values get a leading zero, so 10 gives "a" and is written as "0A",
             // keeping two characters per byte.
             if(hex.length() < 2) {
                 sb.append(0);
             }
             sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }
}
