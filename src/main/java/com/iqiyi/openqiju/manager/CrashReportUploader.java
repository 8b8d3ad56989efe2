/*
 * Writes crash reports to text files and uploads them later. writeLog appends a report to a file
 * named from the session user id and the current time under the crash_log storage directory.
 * uploadCrashFiles, called separately with a directory path, starts a background thread that posts
 * each file in that directory as a multipart request. A file is deleted only after a 200 response,
 * so files that fail stay on disk and a later call retries them.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;
import android.util.Log;

import cz.msebera.android.httpclient.HttpEntity;

import com.renvaza.common.HydraSessionStore;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 发送CRASH报告类<br/>
 */
public class CrashReportUploader {

    /**
     * 上下文对象
     */
    private Context context;
    
    /**
     * 时间格式化
     */
    private SimpleDateFormat dateFormat;

    /**
     * 构造方法
     * @param context 上下文对象
     */
    public CrashReportUploader(Context context) {
        this.context = context;
        // The timestamp has one-second resolution. Two reports written within the same second get
        // the same file name and, because writeLog opens in append mode, land in one file.
        this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.CHINESE);
    }
    
    /**
     * 创建CRASH日志
     * @return CRASH日志
     */
    private File createCrashFile() {
        String fileName = "crash_android_" + HydraSessionStore.getHydraUid(context)
                + "_" + dateFormat.format(new Date()) + ".txt";
        String filePath = StorageManager.getInstance().getDirPath("crash_log") + File.separator + fileName;
        File crashFile = new File(filePath);
        File dir = crashFile.getParentFile();
        // Creates the directory on first use so the FileWriter in writeLog can open the file. The
        // mkdirs result is not checked; a failure shows up as an IOException in writeLog.
        if (!dir.exists()) { dir.mkdirs(); }
        return crashFile;
    }
    
    /**
     * 输出日志</br> 
     * @param errorReport 错误报告
     */
    public void writeLog(String errorReport) {

        FileWriter writer = null;
        try {
            File crashFile = createCrashFile();
            // Append mode keeps any earlier report already in the same file; the trailing newline
            // separates reports.
            writer = new FileWriter(crashFile, true);
            writer.append(errorReport);
            writer.append("\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file handle even when append or flush throws;
            // closeQuietly skips a writer that was never opened.
            closeQuietly(writer);
        }
        
    }
    
    /**
     * 安全关闭</br> 
     * @param writer
     */
    private void closeQuietly(Closeable writer) {
        if (writer != null) {
            try { writer.close(); } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 上传crash日志文件</br> 
     * @param crashfilePath  crash日志文件存放路径
     * @param isNativeCrash java或ndk的crash
     */
    public static void uploadCrashFiles(final String crashfilePath,final boolean isNativeCrash) {
        // Files are uploaded one after another on this single thread, so the caller returns at
        // once. The upload order follows listFiles, which guarantees no order.
        new Thread(new Runnable() {
            public void run() {
                File[] crashFiles = listCrashFiles(crashfilePath);
                // listFiles returns null when the path is not a readable directory, and an empty
                // directory yields length 0; both end the thread without sending a request.
                if (crashFiles == null || crashFiles.length == 0) return;
                for (File file : crashFiles) {
                    if (file != null) {
                        Log.i("CrashManager", "file name: " + file.getName());
                        uploadFile(file, isNativeCrash);
                    }
                }
            }
        }).start();
    }
    
    /**
     * 上传文件
     * @param file 文件对象
     * @param isNativeCrash 崩溃日志类型
     */
    private static void uploadFile (File file, boolean isNativeCrash) {
        try {
            String uploadUserId = String.valueOf(UserPrefs.getUserId(QijuApp.getContext()));
            String encodedModelName = "Unknow";
            try {
                encodedModelName = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // The target URL can be overridden with the qiju.crash.url system property; otherwise
            // the built-in default is used.
            String url = System.getProperty("qiju.crash.url", "https://crashhub.example/crash/reporter/post");
            cz.msebera.android.httpclient.client.HttpClient httpclient = new cz.msebera.android.httpclient.impl.client.DefaultHttpClient();
            // Text fields identify the client and the uploading user. The file part name tells the
            // server whether the log came from a Java or a native crash, and the file is sent as
            // an octet stream under its own name.
            HttpEntity meBody = cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder.create()
                    .addTextBody("_companyName",   "vendor.example")
                    .addTextBody("_productName",   "Qiju")
                    .addTextBody("platform",       "adr")
                    .addTextBody("_version",       "3.8.2")
                    .addTextBody("_flavor",        "xiaomi")
                    .addTextBody("_phoneModel",    encodedModelName)
                    .addTextBody("_uploadUserId",  uploadUserId)
                    .addBinaryBody((isNativeCrash ? "upload_file_android_native" : "upload_file_android_java"), file, cz.msebera.android.httpclient.entity.ContentType.APPLICATION_OCTET_STREAM, file.getName()).build();
            Log.i("CrashManager", "upload " + (isNativeCrash ? "native" : "java") + " crash file url " + url);
            cz.msebera.android.httpclient.client.methods.HttpPost post = new cz.msebera.android.httpclient.client.methods.HttpPost(url);
            post.setEntity(meBody);
            cz.msebera.android.httpclient.HttpResponse response = httpclient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only a 200 response deletes the local file; any other status, or an exception,
            // leaves it for the next upload run.
            if (statusCode == 200) {
                String content = cz.msebera.android.httpclient.util.EntityUtils.toString(response.getEntity());
                Log.i("CrashManager", "upload crash file " + file.getName() + " success, response : " + content);
                if(file.delete()){
                    Log.i("CrashManager","delete crash file " + file.getName() + " success.");
                }

            } else {
                Log.w("CrashManager", "upload crash file " + file.getName() + " failure, status code: " + statusCode);
            }
        } catch (IOException e) {
            Log.w("CrashManager", "upload crash file " + file.getName() + " failure: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 列举目录下的文件
     * @param crashfilePath  目录路径
     * @return 将文件转换为File列表
     */
    private static File[] listCrashFiles(String crashfilePath) {
        File dir = new File(crashfilePath);
        if (!dir.exists()) return null;
        File[] crashFiles = dir.listFiles();
        return crashFiles;
    }
}
