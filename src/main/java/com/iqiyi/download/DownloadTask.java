/*
 * Drives one resource download through a numeric state machine whose history is kept as a string
 * of digits and saved as JSON, so a task rebuilt after a restart can pick up where it left off.
 * Calls to start and pause, and network changes, become messages to the control handler, which
 * calls switchState. Entering DOWNLOADING posts work to the I/O handler, whose doDownload streams
 * bytes into a temp file using an HTTP Range request and reports back only by posting messages. A
 * finished temp file is renamed to the final file and checked for size and SHA-256 before the task
 * reaches FINISHED.
 */
package com.iqiyi.download;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each task owns two handler threads until a download of it finishes: one serializes state changes
 * and persistence, the other runs the blocking network and file I/O. State is read across both, so the
 * I/O loop checks it before every read.
 */
public class DownloadTask implements NetworkMonitor.NetworkListener, ConnectionPolicy.PolicyListener
{
    /**
     * Current Status value; it is written on the control thread and polled by the I/O loop to know
     * when to stop.
     */
    private int state = Status.IDLE;
    private DownloadInfo taskInfo;
    private File dir;
    private File tempFile;
    private File file;
    /**
     * One digit per state entered, in order, e.g. "123" for INIT, READY, DOWNLOADING; its last
     * digit is the state restored from storage.
     */
    private String stateChain;
    /**
     * Bytes already written to tempFile; the next request resumes from here after the value is
     * clamped to the temp file's real length.
     */
    private long downloadedSize;

    //如果遇到不支持断点续传的server，是否等到wifi网络再下载
    private int mode = ConnectionPolicy.MODE_DONT_KNOWN;

    private Context appContext;

    private int networkType= NetworkMonitor.NETWORK_NONE;

    public int getState()
    {
        return state;
    }

    public DownloadTask(Context context, DownloadInfo info)
    {
        // The application context is kept rather than the caller's, so a short-lived context is
        // not retained by the long-lived threads.
        appContext = context.getApplicationContext();
        taskInfo = info;
        downloadThread = new HandlerThread(DM_THREAD);
        downloadThread.start();
        downloadHandler = new Handler(downloadThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                    // Runs first because the constructor posts it: it loads any saved record, then
                    // either resumes in READY or starts over with new file names.
                    case MSG_INIT_TASK:
                        DownloadStore.getInstance(appContext).loadTask(DownloadTask.this);
                        if(canResume())
                        {
                            switchState(Status.READY);
                        }
                        else
                        {
                            initTask();
                        }
                        break;
                    case MSG_START_TASK:
                        Log.e(TAG, "start called");
                        // These are the states that may enter DOWNLOADING; switchState can still
                        // refuse if a pause is pending.
                        if(state == Status.READY || state == Status.PAUSE || state == Status.FAILED  || state == Status.INIT)
                        {
                            switchState(Status.DOWNLOADING);

                        }
                        else
                        {
                            // IDLE means initTask has not reached INIT yet, so the start is
                            // remembered and replayed by switchState once INIT or READY is
                            // entered.
                            if(state == Status.IDLE)
                            {
                                Log.e(TAG, "not ready yet, pending download");
                                pendingStart = PENDING_DOWNLOAD;
                            }
                            else if(state == Status.FINISHED)
                            {
                                Log.e(TAG, "finish at start");
                                // A start on a finished task is answered with notifyFailure and
                                // code 0, the same call switchState makes on reaching FINISHED.
                                DownloadManager.getInstance(appContext).notifyFailure(DownloadTask.this, 0, "");
                            }
                            else
                            {
                                Log.e(TAG, "probably our bug: start at state: "+ state);
                            }
                        }
                        break;
                    case MSG_PAUSE_TASK:
                        // A pause outside DOWNLOADING is stored, so the next switch to DOWNLOADING
                        // is refused once and the pending pause is consumed.
                        if(state == Status.DOWNLOADING)
                        {
                            switchState(Status.PAUSE);
                        }
                        else
                        {
                            pendingStart = PENDING_PAUSE;
                        }
                        break;
                    case MSG_SWITCH_STATE:
                        int newState = msg.arg1;
                        switchState(newState);
                        break;
                    case MSG_SAVE_STATE:
                        DownloadStore.getInstance(appContext).saveTask(DownloadTask.this);
                        break;
                    case MSG_DOWNLOAD_FAILED:
                        int errorCode = msg.arg1;
                        // Code 0 means no error and the message is dropped; the codes sent are -1
                        // for an I/O failure, -2 for an unexpected response code, -3 for a size or
                        // digest mismatch and -4 when there is no external storage directory.
                        if (errorCode == 0)
                            break;
                        String errorMsg = msg.obj == null ? "" : msg.obj.toString();
                        switchState(Status.FAILED);
                        DownloadManager.getInstance(appContext).notifyFailure(DownloadTask.this, errorCode, errorMsg);
                        break;
                }
            }
        };
        ioThread = new HandlerThread(DOWNLOAD_THREAD);
        ioThread.start();
        ioHandler = new Handler(ioThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == MSG_DO_DOWNLOAD)
                {
                    doDownload();
                }
            }
        };
        // Posted last, after both handlers exist, because initialisation may switch to DOWNLOADING
        // and post to the I/O handler.
        downloadHandler.obtainMessage(MSG_INIT_TASK).sendToTarget();
    }

    /**
     * Runs on the I/O thread and never changes state itself: finishing, failing and saving are
     * posted to the control handler, so every transition happens on one thread. It returns quietly
     * as soon as it sees state leave DOWNLOADING.
     */
    private void doDownload()
    {
        Log.e(TAG, "do download");
        URL url;
        HttpURLConnection conn = null;
        int resultCode = 0;
        RandomAccessFile randomAccessFile = null;
        InputStream inputStream = null;
        long rebuildProgressTime = 0;
        long updateStorageTime = 0;
        try
        {
            url = new URL(taskInfo.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestMethod("GET");
            // Mode "rwd" writes file content to storage synchronously, so the bytes counted in
            // downloadedSize are on disk when the state is saved.
            randomAccessFile = new RandomAccessFile(tempFile, "rwd");
            long tmpFileSize = randomAccessFile.length();
            // A count larger than the temp file holds is never trusted; e.g. a saved count of 5000
            // with a 3000-byte temp file resumes from byte 3000.
            if(tmpFileSize < downloadedSize) {
                downloadedSize = tmpFileSize;
            }
            long start = downloadedSize;
            randomAccessFile.seek(start);
            // An open-ended range such as "bytes=3000-" asks only for the bytes not yet on disk.
            conn.setRequestProperty("Range", "bytes=" + start + "-");
            resultCode = conn.getResponseCode();
            //416: 请求的范围无效
            if (resultCode == HttpURLConnection.HTTP_PARTIAL || resultCode == HttpURLConnection.HTTP_OK || resultCode == 416)
            {
                // A 206 response means the server honoured the range; a 200 sends the whole body
                // and a 416 rejects the range, so both restart writing at offset 0 and persist the
                // reset count.
                if(resultCode == HttpURLConnection.HTTP_PARTIAL)
                {
                    Log.e(TAG, "resume download from : " + start);
                }
                else
                {
                    Log.e(TAG, "No range support or invalid range： " + resultCode + ", restart download");
                    downloadedSize = 0;
                    start = 0;
                    randomAccessFile.seek(start);
                    downloadHandler.obtainMessage(MSG_SAVE_STATE).sendToTarget();
                }

                // Content-Length covers only the bytes still to come, so the start offset is added
                // back; e.g. start 3000 plus 7000 gives a full size of 10000.
                long fileSize = conn.getContentLength();
                fileSize += start;

                taskInfo.fullSize = fileSize;
                // Checked before any body is read, so a wrong resource fails at once with code -3
                // rather than after a full download.
                if(taskInfo.expectedSize > 0 && fileSize != taskInfo.expectedSize) {
                    downloadHandler.obtainMessage(MSG_DOWNLOAD_FAILED, -3, 0, "size not match in resp header").sendToTarget();
                    return;
                }
                inputStream = conn.getInputStream();
                byte[] buffer = new byte[4 * 1024];

                int offset = -1;
                while (true)
                {
                    // Each read gets up to three attempts with a one-second pause between them;
                    // refreshing the network type on a failure lets listeners react, e.g. by
                    // pausing when the network is lost, which the state check then sees.
                    int retry = 3;
                    while(retry > 0)
                    {
                        // Checked before every read, so a pause or failure on the control thread
                        // ends the loop within one read.
                        if(state != Status.DOWNLOADING)
                        {
                            return;
                        }
                        try
                        {
                            offset = inputStream.read(buffer);
                            break;
                        }
                        catch (IOException e)
                        {
                            NetworkMonitor.getInstance(appContext).refreshNetworkType();
                            if(--retry > 0)
                            {
                                Log.e(TAG, "retry in 1000 ms");
                                try
                                {
                                    Thread.sleep(1000);
                                }
                                catch (InterruptedException ex)
                                {

                                }
                            }
                            else
                            {
                                // The third failure goes to the outer catch and fails the task
                                // with code -1.
                                throw e;
                            }
                        }
                    }
                    // A negative read count is end of stream: final progress is reported, the temp
                    // file is moved into place and the verification result is posted.
                    if(offset < 0)
                    {
                        DownloadManager.getInstance(appContext).notifyProgress(this, downloadedSize, taskInfo.fullSize);
                        tempFile.renameTo(this.file);

                        switch (verifyDownloaded())
                        {
                            case 0:
                                downloadHandler.obtainMessage(MSG_SWITCH_STATE, Status.FINISHED, 0).sendToTarget();
                                break;
                            case -1:
                                downloadHandler.obtainMessage(MSG_DOWNLOAD_FAILED, -3, 0, "file not exist").sendToTarget();
                                break;
                            case -2:
                                downloadHandler.obtainMessage(MSG_DOWNLOAD_FAILED, -3, 0, "size not match").sendToTarget();
                                break;
                            case -3:
                                downloadHandler.obtainMessage(MSG_DOWNLOAD_FAILED, -3, 0, "sha1 not match").sendToTarget();
                                break;
                            default:
                                downloadHandler.obtainMessage(MSG_DOWNLOAD_FAILED, -3, 0, "").sendToTarget();
                                break;
                        }
                        break;
                    }
                    // Rechecked because the state may have changed while the read was blocked; the
                    // bytes from that read are then not written.
                    if(state == Status.DOWNLOADING)
                    {
                        randomAccessFile.write(buffer, 0, offset);
                        downloadedSize += offset;
                        long nowTime = System.currentTimeMillis();
                        // Saving is throttled to once a second and progress callbacks to every 200
                        // ms; both timers start at 0, so the first chunk triggers both.
                        if(nowTime - updateStorageTime > 1000)
                        {
                            downloadHandler.obtainMessage(MSG_SAVE_STATE).sendToTarget();
                            updateStorageTime = nowTime;
                        }
                        if( nowTime - rebuildProgressTime > 200)
                        {
                            DownloadManager.getInstance(appContext).notifyProgress(this, downloadedSize, taskInfo.fullSize);
                            rebuildProgressTime = nowTime;
                        }

                    }
                    else
                    {
                        break;
                    }
                }
            }
            else
            {
                // Any other response code fails the task with code -2, with the code in the
                // message.
                downloadHandler.obtainMessage(MSG_DOWNLOAD_FAILED, -2, 0, "resp code:" + resultCode).sendToTarget();
            }
        }
        catch (IOException e)
        {
            downloadHandler.obtainMessage(MSG_DOWNLOAD_FAILED, -1, 0, e.getMessage()).sendToTarget();
            e.printStackTrace();
        }
        finally
        {
            // The stream, file and connection are each closed even after an early return caused by
            // a state change or a size mismatch.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (randomAccessFile != null)
            {
                try
                {
                    randomAccessFile.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }



    }

    /**
     * 对下载到本地的文件进行校验
     * @return 0校验通过
     *        -1文件不存在
     *        -2大小校验不通过
     *        -3sha校验不通过
     */
    private int verifyDownloaded() {
        // Size is compared only when expectedSize is positive, and the digest check passes when
        // md5 is empty, so a task with neither set passes as soon as the file exists.
        if (!this.file.exists())
            return -1;
        if(taskInfo.expectedSize > 0 && this.file.length() != taskInfo.expectedSize)
        {
            return -2;
        }
        else if(!Sha256Verifier.verifySha256(this.file, taskInfo.md5))
        {
            return -3;
        }
        return 0;
    }

    /**
     * Called only from the control handler. It returns false and changes nothing for a repeat of
     * the current state, any change out of FINISHED, a PAUSE not coming from DOWNLOADING, or a
     * DOWNLOADING refused by a pending pause. Each accepted change is appended to stateChain,
     * saved and reported through notifySuccess.
     */
    private boolean switchState(int newState)
    {
        //do nothing
        if(newState == state)
            return false;
        //finished不能再转到其他状态
        if(state == Status.FINISHED)
            return false;
        //只能从DOWNLOADING转到PAUSE
        if(newState == Status.PAUSE && state != Status.DOWNLOADING)
            return false;
        if(newState == Status.DOWNLOADING)
        {
            if(pendingStart == PENDING_PAUSE)
            {
                pendingStart = PENDING_DONOTHING;
                return false;
            }
            // Set before the I/O thread is woken, or its first state check could still see the
            // old state and end the download.
            state = newState;
            ioHandler.obtainMessage(MSG_DO_DOWNLOAD).sendToTarget();
        }
        else if(newState == Status.READY || newState == Status.INIT)
        {
            // Entering INIT or READY replays a start that arrived while IDLE by posting it again,
            // so it is handled after this transition completes.
            if(pendingStart == PENDING_DOWNLOAD)
            {
                pendingStart = PENDING_DONOTHING;
                downloadHandler.obtainMessage(MSG_START_TASK).sendToTarget();
            }
        }
        else if(newState == Status.FINISHED)
        {
            Log.e(TAG, "finish with state change");
            // Reaching FINISHED is reported through notifyFailure with code 0 and an empty
            // message, in addition to the notifySuccess below.
            DownloadManager.getInstance(appContext).notifyFailure(this, 0, "");
        }
        state = newState;
        Log.e(TAG, "switch status to " + state);

        stateChain += state;
        // Saved directly on the control thread, unlike MSG_SAVE_STATE requests from the I/O
        // thread, which queue behind other messages.
        DownloadStore.getInstance(appContext).saveTask(this);

        DownloadManager.getInstance(appContext).notifySuccess(this);
        if(state == Status.FINISHED)
        {
            // A finished task never runs again, so its network listener and threads are let go.
            NetworkMonitor.getInstance(appContext).removeListener(this);
            // quitSafely lets messages that are already due run before the loopers stop; later
            // posts to these handlers are dropped.
            downloadThread.quitSafely();
            ioThread.quitSafely();
        }
        return true;
    }

    /**
     * Decides from the last meaningful state whether a restored record is usable: PAUSE or
     * DOWNLOADING need the temp file, FINISHED needs the final file to verify, and INIT needs
     * nothing more. IDLE, or no restored file, means starting over.
     */
    private boolean canResume()
    {
        int stateFromChain = getStateFromChain();
        if(file == null) {
            return false;
        }
        switch (stateFromChain)
        {
            //最后状态为正在下载，或下载到一定程度暂停，看临时文件是否存在
            case Status.PAUSE:
            case Status.DOWNLOADING:
                if (tempFile.exists())
                    return true;
                return false;
            //已经下载结束，验证文件以确定其可用性
            case Status.FINISHED:
                return verifyDownloaded() == 0;
            //还是初始化状态只要记录文件的路径完好，就可以恢复
            case Status.INIT:
                return true;
            case Status.FAILED:
                return true;
            default:
                break;
        }
        return false;
    }

    //历史状态链中如果最后的状态是FAILED或READY，需要向前找到最近一个非FAILED、READY的状态
    private int getStateFromChain()
    {
        // Example: state FAILED with chain "1236" skips 6 and returns 3 (DOWNLOADING); chain "126"
        // skips 6 and 2 and returns 1 (INIT); a chain of only 2s and 6s gives IDLE.
        if(state != Status.FAILED && state != Status.READY)
        {
            return state;
        }
        char[] chars = stateChain.toCharArray();
        for(int i = chars.length - 1; i >= 0; i--)
        {
            // This only works because every Status value is a single digit.
            int tmp = chars[i] - '0';
            if(tmp != Status.FAILED && tmp != Status.READY)
            {
                return tmp;
            }
        }
        return Status.IDLE;
    }

    /**
     * A fresh start clears state and history and picks files under the app's external "falcon"
     * directory, named by the current time plus the temp suffix for the partial file. It then
     * posts INIT, so any pending start gets replayed.
     */
    private void initTask()
    {
        state = Status.IDLE;
        stateChain = "";
        dir = appContext.getExternalFilesDir("falcon");
        if (dir == null)
        {
            // Without external storage the task fails with code -4 and no message, and file and
            // tempFile stay null.
            downloadHandler.obtainMessage(MSG_DOWNLOAD_FAILED, -4,  0).sendToTarget();
            return;
        }
        if(!dir.exists())
        {
            dir.mkdir();
        }
        String filename = "falcon_" + System.currentTimeMillis();
        file = new File(dir, filename);
        tempFile = new File(dir, filename + TEMP_EXTEND);
        downloadHandler.obtainMessage(MSG_SWITCH_STATE, Status.INIT, 0).sendToTarget();
    }

    //在尚未就绪时调用start或未在下载时调用pause需要记录操作，当状态转化到INIT、READY或DOWNLOADING时根据此变量做相应处理。
    private int pendingStart = PENDING_DONOTHING;
    /**
     * Any pending pause or start is cleared first, so the latest of start and pause wins; the
     * decision itself is made on the control thread.
     */
    public synchronized void start()
    {
        Log.e(TAG, "async start called");
        pendingStart = PENDING_DONOTHING;
        downloadHandler.obtainMessage(MSG_START_TASK).sendToTarget();
    }

    /**
     * Like start: a pending start is dropped, and MSG_PAUSE_TASK either pauses now or records a
     * pending pause.
     */
    public synchronized void pause()
    {
        pendingStart = PENDING_DONOTHING;
        downloadHandler.obtainMessage(MSG_PAUSE_TASK).sendToTarget();
    }

    public File getFile() {
        return file;
    }

    /**
     * Updates md5, expectedSize and resumable from a newer info while keeping this task's url and
     * fullSize.
     */
    public void copyTaskInfo(DownloadInfo info)
    {
        if(info != null) {
            info.copyTo(taskInfo);
        }
    }

    public String getUrl()
    {
        if(taskInfo == null)
        {
            return "";

        }
        return taskInfo.url;
    }

    /**
     * Nothing is applied unless record_path, state_chain and the file's parent directory are all
     * present, so a bad record leaves state IDLE and canResume sends the task to initTask.
     */
    public void restoreFromJson(String json)
    {
        try {
            JSONObject obj = new JSONObject(json);
            String filePath = obj.optString("record_path", "");
            if(TextUtils.isEmpty(filePath)) {
                return;
            }
            String stateChain = obj.optString("state_chain", "");
            if(TextUtils.isEmpty(stateChain)) {
                return;
            }
            long downloadedSize = obj.optLong("downloaded_size", 0);

            file = new File(filePath);
            tempFile = new File(filePath + TEMP_EXTEND);
            dir = file.getParentFile();
            if (!dir.exists()) {
                return;
            }

            // The last digit of the chain becomes the state; e.g. "1234" restores PAUSE.
            state = stateChain.charAt(stateChain.length() - 1) - '0';
            Log.e(TAG, "restore status to " + state);
            this.stateChain = stateChain;
            this.downloadedSize = downloadedSize;

            //以恢复的状态储存文件大小信息[优先相信状态存储中记录的大小信息]
            taskInfo.fullSize = obj.optLong("full_size", taskInfo.fullSize);
        } catch (JSONException e) {
            Log.e(TAG, "Exception:  " + e.toString());
        }
    }

    /**
     * Writes the fields that restoreFromJson reads back. record_path is left out until a file is
     * chosen, and full_size until a size is known; restore then keeps the current size.
     */
    public String saveToJson()
    {
        JSONObject object = new JSONObject();
        try
        {
            if(file != null) {
                object.put("record_path", file.getAbsolutePath());
            }
            object.put("state_chain", stateChain);

            object.put("downloaded_size", downloadedSize);

            //文件大小已知时才储存
            if(taskInfo.fullSize > 0) {
                object.put("full_size", taskInfo.fullSize);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public DownloadInfo getTaskInfo()
    {
        return taskInfo;
    }

    public String getStateChain()
    {
        return stateChain;
    }

    /**
     * Maps each network change to start or pause: no network pauses, while WiFi or a non-resumable
     * task starts. A resumable task on a mobile network follows mode. start and pause only post
     * messages, so the change takes effect on the control thread.
     */
    @Override
    public void onNetworkChanged(int networkType)
    {
        this.networkType = networkType;
        if(taskInfo == null)
            return;
        //无网
        if(networkType == NetworkMonitor.NETWORK_NONE)
        {
            pause();
        }
        else if(taskInfo.resumable)
        {
            //wifi下有网即下
            if(networkType == NetworkMonitor.NETWORK_WIFI)
            {
                start();
            }
            //非wifi时根据之前是不是请求过用户许可决定是否继续下载
            else {
                if(mode < ConnectionPolicy.MODE_DONT_KNOWN)
                {
                    pause();
                }
                else if(mode > ConnectionPolicy.MODE_DONT_KNOWN){
                    start();
                }
                else {
                    pause();
                    // The task is paused first, and the expected size is passed to the policy as
                    // the file size; if sendRequest returns true, mode becomes MODE_NOT_ALLOW, so
                    // later mobile changes pause without asking again.
                    if(DownloadManager.getInstance(appContext).sendRequest(networkType, taskInfo.url, taskInfo.expectedSize, this))
                    {
                        mode = ConnectionPolicy.MODE_NOT_ALLOW;
                    }
                }
            }
        }
        //不区分网络类型，有网即下
        else {
            start();
        }
    }

    /**
     * Control thread: serializes state changes, persistence and callbacks.
     */
    private HandlerThread downloadThread;
    private Handler downloadHandler;

    /**
     * I/O thread: it only runs doDownload, one download at a time.
     */
    private HandlerThread ioThread;
    private Handler ioHandler;

    /**
     * Message codes for the control handler; MSG_DO_DOWNLOAD goes to the I/O handler.
     */
    private final static int MSG_INIT_TASK = 2;
    private final static int MSG_SWITCH_STATE = 3;
    private final static int MSG_SAVE_STATE = 4;
    private final static int MSG_DOWNLOAD_FAILED = 5;
    private final static int MSG_PAUSE_TASK = 6;
    private final static int MSG_START_TASK = 1;
    private final static int MSG_DO_DOWNLOAD = 100;

    /**
     * Values for pendingStart.
     */
    private final static int PENDING_PAUSE = -1;
    private final static int PENDING_DONOTHING = 0;
    private final static int PENDING_DOWNLOAD = 1;

    /**
     * Suffix of the temp file that sits next to the final file; restoreFromJson rebuilds the temp
     * path with it, so a changed suffix makes restored records look for a different file.
     */
    private final static String TEMP_EXTEND = "._tmp";
    private final static String DM_THREAD = "falcon_dm";
    private final static String DOWNLOAD_THREAD = "falcon_download";

    private final static String TAG = "DownloadTask";

    //状态值会按数字写入状态链
    private static final class Status
    {
        /**
         * Each value must stay one digit from 0 to 9, because stateChain stores one character per
         * state and getStateFromChain parses it that way.
         */
        static final int IDLE = 0;
        static final int INIT = 1;
        static final int READY = 2;
        static final int DOWNLOADING = 3;
        static final int PAUSE = 4;
        static final int FINISHED = 5;
        static final int FAILED = 6;
    }
}
