/*
 * Decides whether the app as a whole is in the foreground by watching activity pause and resume
 * events, and tells registered ForegroundListener callbacks when that state flips. A pause
 * schedules a check 600 ms later, and a resume within that window cancels it, so moving between
 * activities reports no background transition. The singleton registers itself with the Application
 * on the first getInstance call.
 */
package com.iqiyi.openqiju.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    // 跟踪应用现在的状态
    private boolean inForeground = false;
    private boolean paused = true;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the instance.
     */
    private Handler handler = new Handler();
    private Runnable pendingBackgroundTask;

    /**
     * The copy-on-write list lets callbacks be added while a notification loop is iterating.
     */
    private List<ForegroundListener> callbacks = new CopyOnWriteArrayList<ForegroundListener>();

    private static ForegroundTracker instance;

    public static ForegroundTracker getInstance(Application app){
        if(instance == null){
            instance = new ForegroundTracker();
            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addCallback(ForegroundListener callback) {
        callbacks.add(callback);
    }

    public interface ForegroundListener {
        public abstract void onForeground();

        public abstract void onBackground();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (pendingBackgroundTask != null) {
            handler.removeCallbacks(pendingBackgroundTask);
        }
        // For example, activity A pauses and activity B resumes 200 ms later: onActivityResumed
        // removes this task and, since inForeground is still true, fires nothing. If no resume
        // comes within 600 ms, the task finds inForeground and paused both true and reports
        // onBackground once.
        handler.postDelayed(pendingBackgroundTask = new Runnable() {
            @Override
            public void run() {
                if (inForeground && paused) {
                    inForeground = false;
                    for (ForegroundListener callback : callbacks) {
                        try {
                            callback.onBackground();
                        } catch (Exception e) {
                            Log.i("ForegroundCallbacks", e.getMessage());
                        }
                    }
                }
            }
        }, 600);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !inForeground;
        inForeground = true;
        if (pendingBackgroundTask != null) {
            handler.removeCallbacks(pendingBackgroundTask);
        }
        // onForeground fires only on the transition from background, not on every resume. An
        // exception from one callback is logged so the remaining callbacks still run.
        if (wasBackground) {
            for (ForegroundListener callback : callbacks) {
                try {
                    callback.onForeground();
                } catch (Exception e) {
                    Log.i("ForegroundCallbacks", e.getMessage());
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

}
