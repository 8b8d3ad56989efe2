/*
 * Bridges recorder callbacks from the ConfigLoader singleton to an Android Handler. The
 * constructor registers one event listener and one error listener with ConfigLoader. Each listener
 * filters first by error class and then by error code, and posts a Message whose what is that same
 * code and whose obj is either a fixed text or the library's errorInfo. The handler is supplied
 * separately through setHandler and held weakly, so nothing is posted once it has been collected.
 */
package com.iqiyi.openqiju.listener;

import android.os.Handler;
import android.util.Log;

import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.RecorderLimits;

import java.lang.ref.WeakReference;

public class RecorderEventDispatcher {
    /**
     * Held weakly so the dispatcher, which stays registered with ConfigLoader, does not keep the
     * Handler and whatever it references alive; once get() returns null, every post below is
     * skipped.
     */
    private WeakReference<Handler> handlerRef;

    private RecorderLimits.EventListener recorderListener = new RecorderLimits.EventListener()
    {
        // Only class 130 is handled. Codes 131, 132, 133 and 141 carry a fixed text as obj, while
        // 140, 150 and 151 forward errorInfo; any other class or code is ignored.
        @Override
        public boolean onEvent(int errorClass, int errorCode, String errorInfo) {
            // 推流事件
            if(errorClass == 130) {
                // handlerRef is dereferenced directly, so setHandler has to have run before the
                // recorder reports its first class-130 event.
                Handler handler = handlerRef.get();
                if (errorCode == 141) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                141, "start faceDetect"));
                    }
                } else if (errorCode == 132) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                132, "stream disconnected"));
                    }
                } else if (errorCode == 133) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                133, "stream stoped"));
                    }
                } else if (errorCode == 131) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                131, "stream connected"));
                    }
                } else if (errorCode == 140) {
                    // errorInfo is logged here and also passed on as the message obj, so receivers
                    // read it from msg.obj.
                    Log.i("qyRecorderListener", "saveJpegFile:" + errorInfo);

                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                140, errorInfo));
                    }
                } else if(errorCode == 150) {
                    //主播网络速度太差了，直播视频音频都不怎么动，网络可能随时断开哦;
                    Log.w("qyRecorderListener", "主播网络速度太差了，直播只有音频/视频不怎么动，网络可能随时断开哦;"+errorInfo);
                    // Codes 150 and 151 are logged as warnings even when no handler is left; only
                    // the post depends on the handler.
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                150, errorInfo));
                    }
                } else if (errorCode == 151){
                    // 主播网速不给力，直播视频卡顿
                    Log.w("qyRecorderListener", "主播网络速度不给力，造成直播视频卡顿"+errorInfo);
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                151, errorInfo));
                    }
                }
            }

            // true is returned for every event, whether it matched a branch or not.
            return true;
        }
    };

    /**
     * Only class 110 is handled. Codes 111 through 116 each become a message whose what is the
     * code and whose obj is errorInfo.
     */
    private  RecorderLimits.ErrorListener errorListener = new RecorderLimits.ErrorListener(){

        @Override
        public boolean onError(int errorClass, int errorCode, int extraErrorCode, String errorInfo) {

            // Read before the class check, so it runs for every error, including classes ignored
            // below; the same setHandler precondition applies as in the event listener.
            Handler handler = handlerRef.get();

            // 推流错误
            if (errorClass == 110) {
                if (errorCode == 111) {
                    // 启动直播分享失败
                    Log.w("qyRecorderListener", "启动直播分享失败：" + errorCode + ",extra_error_code:" + extraErrorCode);
                    // extraErrorCode appears only in the log line; the posted message carries
                    // errorInfo alone, so receivers never see it.
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                111, errorInfo));
                    }
                } else if (errorCode == 112) {
                    //直播分享已停止:网络不通
                    Log.w("qyRecorderListener", "直播分享已停止:网络不通" + errorCode + ",extra_error_code:" + extraErrorCode);
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                112, errorInfo));
                    }
                } else if (errorCode == 113) {
                    //无法打开摄像头:没有权限or摄像头已被其它应用占用
                    Log.e("qyRecorderListener", "无法打开摄像头:没有权限or摄像头已被其它应用占用" + errorCode + "extra_error_code:" + extraErrorCode);
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                113, errorInfo));
                    }
                } else if (errorCode == 114) {
                    Log.e("qyRecorderListener", "直播需要开启录音权限" + errorCode + "extra_error_code:" + extraErrorCode);
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                114, errorInfo));
                    }
                } else if (errorCode == 115) {
                    Log.e("qyRecorderListener", "直播需要SD卡读写权限" + errorCode + "extra_error_code:" + extraErrorCode);
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                115, errorInfo));
                    }
                } else if(errorCode == 116) {
                    // Code 116 is the only error branch that appends errorInfo to its log text.
                    Log.e("qyRecorderListener", "livepublish库回调的错误消息:" + errorCode + "extra_error_code:" + extraErrorCode + errorInfo);
                    // 错误回调
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                116, errorInfo));
                    }
                }
            }

            // true is returned for every error, whether it matched or not.
            return true;
        }
    };

    /**
     * Both listeners are registered at construction, so callbacks can arrive before setHandler;
     * create the dispatcher and call setHandler right after.
     */
    public RecorderEventDispatcher(){
        ConfigLoader.getInstance().addErrorListener(errorListener);
        ConfigLoader.getInstance().addEventListener(recorderListener);
    }

    /**
     * Each call replaces the reference, so only the most recently set handler receives messages.
     */
    public void setHandler(Handler handler) {
        handlerRef = new WeakReference<>(handler);
    }
}
