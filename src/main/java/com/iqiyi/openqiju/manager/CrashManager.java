/*
 * Writes crash text to timestamped files in the crash log directory given by StorageManager. Each
 * save call builds a fresh file name from the stored user id and the current time, creates the
 * parent directory if needed, appends the content plus a newline, and closes the writer whatever
 * happens.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;

import com.iqiyi.hydra.utils.PPPrefUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashManager {

	private Context mContext;
	private SimpleDateFormat mFormat;

	private static String START_TAG = "crash_android_";
	private static String END_TAG = ".txt";

	public CrashManager(Context context) {
		mContext = context;
		// The pattern has fourteen digits, from year down to second, so saves within the same
		// second share one file name and append to the same file.
		mFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
	}

	private File createFile() throws IOException {
		String uid = PPPrefUtils.getHydraUid(mContext);
		String date = mFormat.format(new Date());
		String fileName = START_TAG + uid + "_" + date + END_TAG;

		String filePath = StorageManager.getInstance().getPublicDirectoryPath(
				StorageManager.CRASH_LOG_DIR) + File.separator + fileName;
		File file = new File(filePath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public void save(String content) {
		FileWriter fw = null;
		try {
			File file = createFile();
			fw = new FileWriter(file, true);
			fw.append(content);
			fw.append("\n");
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(fw);
		}
	}

	private void closeStream(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
