/*
 * Turns streaming status messages into changes on a StreamActivity. Depending on msg.what, it sets
 * the record status, opens a dialog, starts face detection, refreshes stream info or shows a
 * toast, often with the String in msg.obj appended. The handler holds the activity only weakly and
 * drops any message that arrives after the activity has been collected.
 */
package com.iqiyi.openqiju.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.iqiyi.openqiju.ui.activity.StreamActivity;

import java.lang.ref.WeakReference;

/**
 * 推流消息的handler:处理所有消息
 */
public class StreamHandler extends Handler {
    // 持有Activity的弱引用
    WeakReference<StreamActivity> activityRef;

    /**
     * The weak reference lets the activity be garbage collected while messages are still queued
     * for this handler.
     */
    public StreamHandler(StreamActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Runs on the thread of the Looper this handler is bound to; with this constructor, that is
     * the thread that created the handler.
     */
    @Override
    public void handleMessage(final Message msg) {
        StreamActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        switch (msg.what) {
            // Of codes 111 to 116, only 111 and 112 set the status to STOP; 113 opens a dialog,
            // and 114 to 116 only show a toast.
            case 111:
                // 启动失败
                activity.setRecordStatus(StreamActivity.RecordStatus.STOP);
                Toast.makeText(activity, "启动直播失败" + (String) msg.obj,
                        Toast.LENGTH_LONG).show();
                break;
            case 112:
                // 网络断开
                activity.setRecordStatus(StreamActivity.RecordStatus.STOP);
                Toast.makeText(activity, "由于网络断开,直播报错中断", Toast.LENGTH_LONG).show();
                break;
            case 113:
                activity.showNoPermissionDialog();
                break;
            case 114:
                Toast.makeText(activity, "直播需要开启录音权限",
                        Toast.LENGTH_SHORT).show();
                break;
            case 115:
                Toast.makeText(activity, "需要SD卡读写权限",
                        Toast.LENGTH_LONG).show();
                break;
            case 116:
                Toast.makeText(activity,
                        "liblivenetpublish error msg:" + (String) msg.obj,
                        Toast.LENGTH_LONG).show();
                break;
            case 131:
                // 开始推流
                activity.setRecordStatus(StreamActivity.RecordStatus.RECORD);
                // 打印当前线程ID
                Log.w("UI-msg-handle", "mHandler_UI  Thread ID:" + Thread.currentThread().getId());
                break;
            // Codes 132 and 133 only set STOP and show no toast.
            case 132:
                activity.setRecordStatus(StreamActivity.RecordStatus.STOP);
                break;
            case 133:
                activity.setRecordStatus(StreamActivity.RecordStatus.STOP);
                break;
            case 140:
                // 截图结果
                Log.i("UI-msg-handle", "saveJpegFile:" + (String) msg.obj);
                String JpegFile = msg.obj.toString();
                // A path shorter than three characters, including the empty string, counts as a
                // failed capture.
                if (JpegFile.isEmpty() || JpegFile.length() < 3) {
                    Toast.makeText(activity, "抓拍图片失败，存储已满或没有读写权限",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "JpegFile:" + JpegFile,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 141:
                activity.startFaceDetect();
                break;
            // Codes 150 and 151 open the same lag dialog and differ only in the text they log.
            case 150:
                activity.showLagDialog();
                Log.w("UI-msg-handle", "主播的网络太差了，视频慢动作/纯音频直播还继续吗？" + (String) msg.obj);
                break;
            case 151:
                activity.showLagDialog();
                Log.w("UI-msg-handle", "主播的上行带宽不足，很可能引起视频卡顿哦" + (String) msg.obj);
                break;
            // Code 1111 is consumed without any action, which keeps it out of the default branch's
            // unknown-message toast.
            case 1111:
                break;
            case 1112:
                activity.refreshStreamInfo((String) msg.obj);
                break;
            default:
                Toast.makeText(activity, "unknown msg:" + (String) msg.obj,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }
}
