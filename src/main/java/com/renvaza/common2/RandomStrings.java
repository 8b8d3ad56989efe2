/*
 * Small string helpers: random alphanumeric strings drawn from a 62-character alphabet, and a list
 * of strings serialised as JSON array text.
 */
package com.renvaza.common2;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class RandomStrings {

    private static String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * 获取随机字符串
     * @param length 随机字符串长度
     */
    public static String randomAlphanumeric(int length) {
        Random random = new Random();
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(62) returns indexes 0..61, matching the alphabet length; a length of 0 or
            // less gives "".
            int randomNum = random.nextInt(62);
            tmp.append(ALPHABET.charAt(randomNum));
        }
        return tmp.toString();
    }

    public static String toJsonArray(List<String> strings) {
        String strArray = "";
        // A null list returns "", while an empty list returns "[]".
        if (null != strings && strings.size() >= 0) {
            final JSONArray jsonArray = new JSONArray();
            for (String channel : strings) {
                jsonArray.put(channel);
            }
            strArray = jsonArray.toString();
        }
        return strArray;
    }
}
