package com.iqiyi.openqiju.manager;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * Lazily created singleton that builds paths under external storage for the application's log
 * directories.
 */
public class QijuFiles {

	private final String TAG = "QijuFiles";

	private static QijuFiles instance;

	private QijuFiles() {
	}

	public synchronized static QijuFiles getInstance() {
		if (instance == null) {
			instance = new QijuFiles();
		}
		return instance;
	}

	private String rootDir;

	public static final String CRASH_LOG_DIR = "crash_log";
	public static final String HYDRA_LOG_DIR = "hydra_log";
	public static final String LOG_DIR = "log";

	/**
	 * 应用初始化的时候调用,目的是保存上层应用给的Log根路径
	 * 
	 * dir :Qiju包名
	 * */
	public void init(String dir) {
		this.rootDir = dir;
		// The root directory is only created when external storage is mounted; the name is stored
		// either way.
		if (checkSDCardExist()) {
			makeRootFilesDir(dir);
		}
	}

	/**
	 * 获得根目录名
	 */
	public String getRootDirectoryName() {
		// Falls back to "QijuPro" when init was never called or was given an empty name.
		if (TextUtils.isEmpty(rootDir)) {
			rootDir = "QijuPro"; // 默认目录
		}
		return rootDir;
	}

	/**
	 * 获得根目录路径
	 */
	private String getRootDirectoryPath() {
		return Environment.getExternalStorageDirectory().toString()
				+ File.separator + getRootDirectoryName();
	}

	public String getPublicDirectoryPath(String dirName) {
		return getRootDirectoryPath() + File.separator + dirName;
	}

	/**
	 * 检测手机是否正确插入了SD卡,可以进行读写
	 */
	private boolean checkSDCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 创建根目录
	 */
	private void makeRootFilesDir(String disName) {
		String rootDirPath = Environment.getExternalStorageDirectory()
				.toString() + File.separator + disName;
		if (!new File(rootDirPath).exists()) {
			// mkdir creates only the last level, so this depends on the external storage root
			// already existing.
			new File(rootDirPath).mkdir();
		}
	}
}
