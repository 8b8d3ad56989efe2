/*
 * Provides MD5 helpers, RSA encryption of a password with a built-in key and Base64 output, and a
 * parameter signer. The signer sorts a map into a query-style string and passes it to a native
 * function from the "passportsign" library when that library is loaded. The static initializer
 * tries the load once, when the class is initialized; libraryLoaded records the outcome, and
 * signParams returns the unsigned string when the load failed.
 */
package com.iqiyi.passportsdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Cipher;

public class EncoderUtils {
    private static boolean libraryLoaded;

    static {
        try {
            Logger2.logDebug("EncoderUtils","load the library enter");
            System.loadLibrary("passportsign");
            Logger2.logDebug("EncoderUtils","load the library finish");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
            Logger2.logDebug("EncoderUtils","Fail to load the library for the daemon process e = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Emits two lowercase hex digits per byte, so byte 0x0a becomes "0a"; a null input gives "".
     */
    public static String md5Hex(String input) {
        byte[] data = md5(input);
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF) < 16) {
                sb.append("0");
            }
            sb.append(Long.toString(data[i] & 0xFF, 16));
        }
        return sb.toString();
    }

    public static byte[] md5(String str) {
        if (str == null) {
            return null;
        }

        // Uses the platform default charset, unlike DeviceTools.md5, which hashes UTF-8 bytes.
        byte[] plainText = str.getBytes();

        try {
            MessageDigest ms = MessageDigest.getInstance("MD5");
            ms.update(plainText);
            return ms.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Encrypts the UTF-8 bytes of the password with raw RSA using the built-in modulus and
     * exponent, then Base64-encodes the ciphertext.
     */
    public static String encryptPassword(String password) {
        try {
            byte[] socketBytes;
            socketBytes = password.getBytes("UTF8");
            BigInteger modul = new BigInteger("8983556970082806072261113298370959076142893170423488416059191100210358114802049032983889493302173157165863643606239492524847800665553743035328512591065037"),
                    exp = new BigInteger("65537");
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modul, exp);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey priv = factory.generatePrivate(keySpec);
            // Without padding, the input must fit within the modulus size; a longer password makes
            // doFinal throw, and the catch below prints the exception.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, priv);
            byte[] cipherData = cipher.doFinal(socketBytes);
            // Base64.DEFAULT inserts line breaks, so the result can contain newline characters.
            byte[] encodedBytes = Base64.encode(cipherData, Base64.DEFAULT);
            password = new String(encodedBytes, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger2.logInfo("encryptPassword", "encryptPassword: done");
        return password;
    }

    /**
     * Implemented in the native library; it can only be called when libraryLoaded is true,
     * otherwise the call fails to link.
     */
    public static native String encodeQdSc(String content);

    public static String signParams(Map<String, String> map) {

        // The TreeMap orders keys by natural string order, so {b=2, a=1, c=null} becomes
        // "a=1&b=2&c=". Values are not URL-encoded, and null or empty values become "".
        SortedMap<String, String> params = new TreeMap<>(map);
        Set<String> keySet = params.keySet();
        // 所有参与传输的Map记录
        StringBuilder paraSb = new StringBuilder();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String name = it.next();
            String value = params.get(name);
            paraSb.append(name).append("=").append(defaultIfEmpty(value, "")).append("&");
        }
        // Drops the trailing "&"; the map must be non-empty, because an empty builder makes this
        // call throw.
        paraSb.deleteCharAt(paraSb.length() - 1);

        if (libraryLoaded) {
            return encodeQdSc(paraSb.toString());
        } else {
            return paraSb.toString();
        }
    }

    private static String defaultIfEmpty(String str, String defaultStr) {
        return TextUtils.isEmpty(str) ? defaultStr : str;
    }
}
