/*
 * Remembers where a downloaded update file lives so it can be reused later. saveBackup writes the
 * file's absolute path into a small marker file in a hidden folder under the public Downloads
 * directory, named from the update's package and version. loadBackup reads that path back and
 * returns the file only if it still exists, matches the expected size and passes the SHA-256
 * check.
 */
package com.iqiyi.update;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.iqiyi.download.DownloadInfo;
import com.iqiyi.download.Sha256Verifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BackupManager {
    private static File backupDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            ".chipmunk_backup");

    public static BackupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BackupManager.class) {
                if (instance == null) {
                    instance = new BackupManager(context);
                }
            }
        }
        return instance;
    }

    private static volatile BackupManager instance;
    private Context context;
    private BackupManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private File getBackupFile(UpdateInfo info) {
        if (info == null) {
            return null;
        }
        // For example, package com.a with versionCode 12 and a patch whose base version is 10
        // gives the name com.a_12_10; without a patch the name is com.a_12.
        String base = info.getPackageName() + "_" + info.getVersionCode();
        if (info.getPatch() != null) {
            base += "_" + info.getPatch().baseVersionCode;
        }
        try {
            // The result of mkdirs is ignored; only a SecurityException makes the lookup fail.
            backupDir.mkdirs();
        } catch (SecurityException e) {
            return null;
        }
        return new File(backupDir, base);
    }

    private File verifyBackup(String filePath, DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        // An expectedSize of zero or less skips the size check.
        if (downloadInfo.expectedSize > 0 && file.length() != downloadInfo.expectedSize) {
            return null;
        }
        // The digest this SHA-256 check expects is taken from the info's md5 field.
        if (!Sha256Verifier.verifySha256(file, downloadInfo.md5)) {
            return null;
        }
        return file;
    }

    public void saveBackup(UpdateInfo updateInfo, File file) {
        if (file == null) {
            return ;
        }
        File backFile = getBackupFile(updateInfo);
        if (backFile == null) {
            return ;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(backFile);
            // Writes the path in the platform default charset, which matches the decoding in
            // loadBackup; an existing marker is overwritten.
            fileOutputStream.write(file.getAbsolutePath().getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public File loadBackup(UpdateInfo updateInfo, DownloadInfo downloadInfo) {
        File backFile = getBackupFile(updateInfo);
        if (backFile == null) {
            return null;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(backFile);
            // The path is taken from a single read into a buffer 100 bytes larger than the marker
            // file.
            byte[] buffer = new byte[(int)backFile.length() + 100];
            int length = fileInputStream.read(buffer);
            // An empty marker file gives no path, so no backup is returned.
            if (length <= 0) {
                return null;
            }
            return verifyBackup(new String(buffer, 0, length), downloadInfo);
        } catch (IOException e) {
            Log.e("UploadBackup", "Catch IOException: " + e.toString());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }catch (IOException e) {

                }
            }
        }
        return null;
    }
}
