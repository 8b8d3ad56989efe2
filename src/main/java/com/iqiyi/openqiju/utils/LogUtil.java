/*
 * Routes tagged messages to one log4j logger named QijuPro, with the tag in brackets before the
 * message; logInfo("Net", "ok") writes "[Net]ok" at info level. The enabled flag gates only the
 * info and debug paths, while warnings and errors are always written. The short names i, d, e and
 * log forward to the long ones, with log going to debug.
 */
package com.iqiyi.openqiju.utils;

import org.apache.log4j.Logger;

public class LogUtil {

	/**
	 * Checked only by logInfo and logDebug, so clearing it never silences logError or logWarn.
	 */
	private static boolean enabled = true;

	public static void logInfo(String tag, String msg) {
		if (enabled) {
			writeInfo("QijuPro", "[" + tag + "]" + msg);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (enabled) {
			writeDebug("QijuPro", "[" + tag + "]" + msg);
		}
	}

	public static void logError(String tag, String msg) {
		writeError("QijuPro", "[" + tag + "]" + msg);
	}

	public static void logWarn(String tag, String msg) {
		writeWarn("QijuPro", "[" + tag + "]" + msg);
	}

	public static void i(String tag, String msg) { logInfo(tag, msg); }
	public static void d(String tag, String msg) { logDebug(tag, msg); }
	public static void e(String tag, String msg) { logError(tag, msg); }
	public static void log(String tag, String msg) { logDebug(tag, msg); }

	private static void writeWarn(String tag, String msg) {
		Logger.getLogger(tag).warn(msg);
	}

	private static void writeError(String tag, String msg) {
		Logger.getLogger(tag).error(msg);
	}

	private static void writeDebug(String tag, String msg) {
		Logger.getLogger(tag).debug(msg);
	}

	private static void writeInfo(String tag, String msg) {
		Logger.getLogger(tag).info(msg);
	}
}
