/*
 * Builds directory paths of the form base/root name/sub dir. The base is the external files
 * directory when the media is mounted and that directory is available, else the internal files
 * directory. The root name comes from setAppName, or defaults to "QijuPro". Each sub-directory
 * getter creates its folder on the way, and the single instance is created lazily under a lock.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.iqiyi.openqiju.app.QijuApp;

import java.io.File;

/**
 * Lazily created singleton that builds the application's directories (logs, crash logs, dumps,
 * pictures) under the app's external storage.
 */
public class StorageManager {

	private final String TAG = "StorageManager";

	private static StorageManager instance;

	private StorageManager() {
	}

	public synchronized static StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	/**
	 * This is null until setAppName runs; getRootDirectoryName stores the default here when it is
	 * empty.
	 */
	private String rootDir;

	public static final String CRASH_LOG_DIR = "crash_log";
	public static final String HYDRA_LOG_DIR = "hydra_log";
	public static final String LOG_DIR = "log";
	public static final String DUMP_DIR = "dump";
	public static final String CAMERA_DIR = "camera";
	public static final String IMAGE_DIR = "image";
	public static final String SAVE_DIR = "save";

	/**
	 * 应用初始化的时候调用,目的是保存上层应用给的Log根路径
	 * 
	 * dir :Qiju包名
	 * */
	public void setAppName(String dir) {
		// The name is stored before the root is made, because the root path is built from it.
		this.rootDir = dir;
		makeRootFilesDir(dir);
	}

	/**
	 * 获得根目录名
	 */
	public String getRootDirectoryName() {
		if (TextUtils.isEmpty(rootDir)) {
			rootDir = "QijuPro"; // 默认目录
		}
		return rootDir;
	}

	/**
	 * 获得根目录路径: the app's external files directory while the media is mounted, else its
	 * internal files directory.
	 */
	private String getRootDirectoryPath() {
		Context context = QijuApp.getContext();
		// getExternalFilesDir can return null even when the media is mounted, and that case also
		// falls back to the internal directory.
		File base = isMediaStorageReady() ? context.getExternalFilesDir(null) : null;
		return (base != null ? base : context.getFilesDir()).toString()
				+ File.separator + getRootDirectoryName();
	}

	// The directory is created when it is missing.
	public String getPublicDirectoryPath(String dirName) {
		String path = getRootDirectoryPath() + File.separator + dirName;
		// mkdirs also creates missing parents and leaves an existing folder alone. With no name
		// set, DUMP_DIR gives base/QijuPro/dump.
		new File(path).mkdirs();
		return path;
	}

	/**
	 * Each of these getters goes through getPublicDirectoryPath, so every call makes sure its
	 * folder exists.
	 */
	public String getSubDir(String dirName) { return getPublicDirectoryPath(dirName); }
	public String getDirPath(String dirName) { return getPublicDirectoryPath(dirName); }
	public String getDumpPath() { return getPublicDirectoryPath(DUMP_DIR); }
	public String getCameraDir() { return getPublicDirectoryPath(CAMERA_DIR); }
	public String getImageDir() { return getPublicDirectoryPath(IMAGE_DIR); }
	public String getSaveDir() { return getPublicDirectoryPath(SAVE_DIR); }
	public String getDeviceId() { return QijuApp.getDeviceId_2(); }

	/**
	 * 检测手机是否正确插入了SD卡,可以进行读写
	 */
	public boolean isMediaStorageReady() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 创建根目录
	 */
	private void makeRootFilesDir(String disName) {
		String rootDirPath = getRootDirectoryPath();
		// mkdirs also creates any missing parents above the root.
		if (!new File(rootDirPath).exists()) {
			new File(rootDirPath).mkdirs();
		}
	}
}
