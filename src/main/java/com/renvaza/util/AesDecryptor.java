/*
 * Decrypts Base64 text encrypted with AES in ECB mode with PKCS5 padding, and decodes the result
 * with the given charset. Any failure gives null, including a bad key, bad padding, bad Base64, an
 * unknown charset or a null argument.
 */
package com.renvaza.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {

    private static AesDecryptor instance = null;

    private AesDecryptor() {
    }

    public static AesDecryptor getInstance() {
        if (instance == null)
            instance = new AesDecryptor();

        return instance;
    }

    public String decrypt(String content, String charsetName, String passwd) {
        try {
            // The ASCII bytes of passwd are the key with no derivation, so its length must be an
            // AES key size (16, 24 or 32 bytes); other lengths fail at init and give null.
            byte[] raw = passwd.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(Base64.decode(content.getBytes(), Base64.DEFAULT));
            return new String(original, charsetName);
        } catch (Exception e) {
            return null;
        }
    }
}
