/*
 * Builds a request signature. All parameters except sn are joined in ascending key order as
 * key=value| pairs, the secret key is appended, and the MD5 hex of that string is returned.
 * Sorting makes the result independent of the input map's iteration order.
 */
package com.iqiyi.openqiju.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名工具类
 */
public class SignUtils {

    /**
     * 计算签名
     *
     * @param source  签名参数
     * @param secKey 秘钥
     * @return 签名结果,md5
     */
    public static String sign(Map<String, String> source, String secKey) {
        // TreeMap sorts keys in natural String order. A null key in source makes this copy throw
        // NullPointerException.
        TreeMap<String, String> sortMap = new TreeMap<String, String>(source);
        // 删除sn参数
        sortMap.remove("sn");
        StringBuilder sb = new StringBuilder();
        Iterator iterator = sortMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = sortMap.get(key);
            // Null or empty values become empty text. For example, {b=2, a=""} with key k hashes
            // the string "a=|b=2|k".
            sb.append(key).append("=").append(defaultIfEmpty(value, "")).append("|");
        }
        sb.append(secKey);
        return md5Hex(sb.toString());
    }

    private static String defaultIfEmpty(String str, String def) {
        return TextUtils.isEmpty(str) ? def : str;
    }

    /**
     * md5算法
     */
    public static String md5Hex(String source) {
        byte[] md5Bytes = md5Bytes(source);
        if(md5Bytes == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < md5Bytes.length; i++) {
            if ((md5Bytes[i] & 0xff) < 0x10) {
                result.append("0");
            }
            result.append(Long.toString(md5Bytes[i] & 0xff, 16));
        }
        return result.toString();
    }

    private static byte[] md5Bytes(String str) {
        if (str == null)
            return null;

        // Encodes with the platform default charset before hashing.
        byte[] buffer = str.getBytes();
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(buffer);
            byte[] digest = md5.digest();
            return digest;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
