/*
 * Holds two string helpers: a check of a code against four fixed values, which ResponseParser maps
 * to its audio-limit error, and a conversion of null to an empty string.
 */
package com.iqiyi.upload.util;

import android.text.TextUtils;

public class StringUtils {
	
	public static boolean isSpecialCode(String code) {
		if (TextUtils.equals(code, "A21325")) {
			return true;
		}
		if (TextUtils.equals(code, "A21327")) {
			return true;
		}
		if (TextUtils.equals(code, "A21330")) {
			return true;
		}
		if (TextUtils.equals(code, "A21332")) {
			return true;
		}
		return false;

	}
	
	public static String nullToEmpty(String str) {
		if (str == null) {
			return "";
		}
		return str;
	}
}
