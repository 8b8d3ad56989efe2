/*
 * Static entry point that moves toast requests onto the main thread and shows them with one shared
 * CustomToast. init must run first to store the Application, the toast and a Handler on the main
 * Looper. show wraps the text and duration in a pooled ToastConfig, and enqueue posts it to that
 * Handler from any thread. The Handler then sets the config on the shared toast and shows it.
 */
package com.iqiyi.openqiju.ui.widget.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iqiyi.openqiju.utils.LogUtil;

/**
 * Toast管理类.
 */
public class ToastManager {
    public static final String TAG = "ToastManager";
    public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    private static Application application;

    protected static CustomToast toast;
    protected static Handler handler;

    /**
     * 初始化其中的全局变量.
     */
    public static void init(Application application, CustomToast toast) {
        if (application != null) {
            ToastManager.application = application;
            // A null toast argument is replaced by a plain CustomToast for the given application.
            ToastManager.toast = toast == null ? new CustomToast(ToastManager.application) : toast;
            // Bound to the main Looper, so handleMessage runs on the main thread whichever thread
            // calls enqueue.
            ToastManager.handler = new ToastHandler(application.getMainLooper());
        } else {
            LogUtil.logWarn("ToastManager", "\"application\" is null!!!");
        }
    }

    private static Message createMessage(final ToastConfig config) {
        Message message = Message.obtain();
        message.obj = config;
        return message;
    }

    /**
     * duration is passed through to Toast.setDuration, for example LENGTH_SHORT.
     */
    public static void show(CharSequence message, int duration) {
        ToastConfig config = ToastConfig.obtain();
        config.setMessage(message);
        config.setDuration(duration);
        enqueue(config);
    }

    public static void enqueue(ToastConfig config) {
        if (config == null) {
            return;
        }
        LogUtil.logDebug("ToastManager", "toast msg = " + config.getMessage());
        // Before init has run there is no handler, so the request is only logged.
        if (handler != null) {
            handler.sendMessage(createMessage(config));
        } else {
            LogUtil.logWarn("ToastManager", "The instance of \"sHandler\" is null, you had never initManager in Application.");
        }
    }

    /**
     * 显示Toast的Handler.
     */
    private static class ToastHandler extends Handler {
        public ToastHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ToastConfig config = (ToastConfig) msg.obj;
            if (toast != null) {
                // Messages are handled one at a time in posting order, so each config is set and
                // shown before the next one replaces it.
                toast.setConfig(config);
                toast.show();
            } else {
                LogUtil.logWarn("ToastManager", "The instance of \"sToast\" is null, you had never initManager in Application.");
            }
        }
    }
}
