/*
 * Converts strings to other encodings: UTF-8 URL form encoding and decoding, MD5 digests as bytes
 * or lowercase hex, and zero-padded hex text. encode16BitMD5 builds on encodeMD5, which builds on
 * encodeMD5Byte. Exceptions are printed and a fallback value is returned instead of being thrown.
 */
package com.iqiyi.openqiju.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 编码相关方法
 */
public class EncoderUtils {

	/**
	 * UTF-8编码
	 */
	public static String encodeURL(String inString) {
		// Starts as the input, so an encoding failure returns it unchanged; "a b&c" encodes to
		// "a+b%26c".
		String newString = inString;
		try {
			newString = URLEncoder.encode(inString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return newString;
	}

	/**
	 * UTF-8 解码
	 */
	public static String decodeURL(String inString) {
		String newString = inString;
		try {
			newString = URLDecoder.decode(inString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return newString;
	}

	/**
	 * 生成MD5
	 *
	 * @return 返回MD5后字符串
	 */
	public static String encodeMD5(String strObj) {

		String retString = "";
		byte[] buffBytes = encodeMD5Byte(strObj);
		// A null input gives null bytes, so the result is an empty string.
		if (buffBytes == null) {
			return retString;
		}

		StringBuilder md5StrBuff = new StringBuilder();
		for (int i = 0; i < buffBytes.length; i++) {
			// Masking with 0xff turns byte -1 into "ff". Byte 0x0a gives "a", which is padded to
			// "0a", so the 16-byte digest becomes 32 characters.
			if (Integer.toHexString(0xFF & buffBytes[i]).length() == 1) {
				md5StrBuff.append("0").append(
						Long.toString(buffBytes[i] & 0xff, 16));
			} else {
				md5StrBuff.append(Long.toString(buffBytes[i] & 0xff, 16));
			}
		}
		retString = md5StrBuff.toString();
		return retString;
	}

	public static String encode16BitMD5(String strObj) {
		String result = encodeMD5(strObj);
		// Expects the full 32-character digest and keeps characters 8 through 23, which are the
		// middle 16.
		return result.substring(8, 0x18);
	}

	public static byte[] encodeMD5Byte(String strObj) {
		byte[] result = null;

		if (strObj == null) {
			return result;
		}

		byte[] strBytes = strObj.getBytes();
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(strBytes);

			result = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 将long转化为16进制字符串
	 *
	 * @return 16进制字符串
	 */
	public static String toHexStr(long decimal, int fixSize) {
		String hexStr = Long.toHexString(decimal);
		StringBuilder strBuilder = new StringBuilder(hexStr);
		// Pads on the left only: toHexStr(255, 4) gives "00ff", while a value longer than fixSize
		// is kept whole.
		while (strBuilder.length() < fixSize) {
			strBuilder.insert(0, '0');
		}
		return strBuilder.toString();
	}

	public static String encodeString2Hex(String str) {
		byte[] ba = str.getBytes();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ba.length; i++) {
			String hv = Integer.toHexString(ba[i] & 0xff);
			if (hv.length() == 1) {
				hv = "0" + hv;
			}
			sb.append(hv);
		}
		return sb.toString();
	}

}
