/*
 * Keeps one process-wide registry of download tasks and relays their outcomes to registered
 * listeners. obtainTask returns the same DownloadTask for an equal DownloadInfo, creating it once
 * and subscribing it to NetworkMonitor, and persists it through DownloadStore on every call.
 * notifyFailure reloads the task's stored state before telling listeners. All task and listener
 * access is serialized on this object's monitor.
 */
package com.iqiyi.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadManager {
    private static volatile DownloadManager instance;

    /**
     * Only the first caller's context is used; once the instance exists, later contexts are
     * ignored.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    private final Context context;
    private DownloadManager(Context context) {
        // Keeping the application context stops the singleton from holding an Activity alive.
        this.context = context.getApplicationContext();
    }

    private ConnectionPolicy engine;
    /**
     * Returns false while no ConnectionPolicy is set; otherwise returns the policy's answer and
     * hands the listener to it.
     */
    boolean sendRequest(int direction, String url, long size, ConnectionPolicy.PolicyListener listener) {
        if (engine == null) {
            return false;
        }
        return engine.checkPolicy(direction, url, size, listener);
    }

    /**
     * Keyed by DownloadInfo, so reuse of a task depends on DownloadInfo's equals and hashCode.
     */
    private final HashMap<DownloadInfo, DownloadTask> tasks = new HashMap<DownloadInfo, DownloadTask>();
    public synchronized DownloadTask obtainTask(DownloadInfo downloadInfo) {
        DownloadTask task = tasks.get(downloadInfo);
        if (task == null) {
            task = new DownloadTask(context, downloadInfo);
            tasks.put(downloadInfo, task);
            NetworkMonitor.getInstance(context).addListener(task);
        } else {
            // An existing task takes over the new info rather than being replaced, so the instance
            // already subscribed to NetworkMonitor stays the one callers hold.
            task.copyTaskInfo(downloadInfo);
        }
        DownloadStore.getInstance(context).saveTask(task);
        return task;
    }

    private final List<DownloadListener2> listeners = new ArrayList<>();
    public synchronized void addListener(DownloadListener2 listener) {
        listeners.add(listener);
    }

    public synchronized void notifySuccess(DownloadTask task) {
        if (task == null) {
           return;
        }
        // Listeners run while this monitor is held, so a slow listener delays obtainTask and the
        // other notifications.
        for(DownloadListener2 listener : listeners) {
            if (listener != null) {
                listener.onDownloadSuccess(task);
            }
        }
    }

    public synchronized void notifyFailure(DownloadTask task, int code, String error) {
        if (task == null) {
            return ;
        }
        DownloadStore.getInstance(context).loadTask(task);
        for(DownloadListener2 listener : listeners) {
            if (listener != null) {
                listener.onDownloadFailed(task, code, error);
            }
        }
    }

    public synchronized void notifyProgress(DownloadTask task, long progress, long total) {
        for(DownloadListener2 listener : listeners) {
            if (listener != null) {
                listener.onDownloadProgress(task, progress, total);
            }
        }
    }
}
