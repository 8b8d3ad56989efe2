/*
 * Settings for one toast, recycled through a small static pool so repeated toasts reuse objects.
 * obtain takes a pooled instance or creates one, and resets it to defaults in both cases. Callers
 * set the message and duration, and CustomToast.show calls recycle once the toast has been
 * displayed. The pool is a singly linked stack built through next and guarded by sPoolLock.
 */
package com.iqiyi.openqiju.ui.widget.toast;

import android.view.Gravity;

import java.io.Serializable;

public class ToastConfig implements Serializable {
    ///////////////////////////////////////////////////////////////////////////
    // object pool
    ///////////////////////////////////////////////////////////////////////////
    private static final Object sPoolLock = new Object();
    /**
     * Head of the pooled stack; sPoolSize counts its entries and stays at or below MAX_POOL_SIZE,
     * which is 3.
     */
    private static ToastConfig sPool;
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 3;

    /**
     * Links pooled instances together; a config handed out by obtain always has this set to null.
     */
    private ToastConfig next;

    public static ToastConfig obtain() {
        synchronized (sPoolLock) {
            if (sPool != null) {
                ToastConfig config = sPool;
                sPool = config.next;
                // Detaching before returning keeps the taken instance from holding on to the rest
                // of the pool.
                config.next = null;
                // Reset happens when a config is taken, not when it is recycled, so a pooled
                // config keeps its old values until it is reused.
                config.reset();
                sPoolSize--;
                return config;
            }
        }
        // An empty pool allocates a new object; the constructor is private, so obtain is the only
        // way to get an instance.
        return new ToastConfig().reset();
    }

    public void recycle() {
        synchronized (sPoolLock) {
            // With three already pooled, this instance is not kept and is simply left for garbage
            // collection.
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // member variables
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Message to display.
     */
    private CharSequence message;
    /**
     * Duration of the toast.
     */
    private int duration;
    /**
     * Color of the message.
     */
    private int textColor;
    /**
     * Size of the message's text(dip).
     */
    private float textSize;
    /**
     * Whether single line.
     */
    private boolean singleLine;
    /**
     * Color of the background.
     */
    private int backgroundColor;
    /**
     * The time limit between two toasts.
     */
    private int durationLimit;
    /**
     * Mode of display
     */
    private DisplayMode type;
    /**
     * gravity of toast's text
     */
    private int gravity;

    private int iconRes;

    private ToastConfig reset() {
        // Defaults applied to every obtained config; only message and duration have setters, so
        // the other fields keep these values.
        message = "You're Off-Line Right Now.";
        duration = 0;
        textColor = -1;
        textSize = 16.0F;
        singleLine = false;
        backgroundColor = -299358168;
        // Read as seconds by CustomToast.canShow, which multiplies it by 1000; it has no effect
        // while type is EVERYCALL.
        durationLimit = 60;
        type = DisplayMode.EVERYCALL;
        gravity = Gravity.CENTER;
        iconRes = 0;
        return this;
    }

    private ToastConfig() {
    }

    /**
     * The display mode of Toast.
     */
    public enum DisplayMode {
        /**
         * Always hint.
         */
        EVERYCALL,
        /**
         * When duration exceed the \"max duration\" of settings would hint.
         */
        OUTLIMITTIME;
    }

    public CharSequence getMessage() {
        return message;
    }

    public ToastConfig setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public ToastConfig setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }


    public float getTextSize() {
        return textSize;
    }


    public boolean isSingleLine() {
        return singleLine;
    }


    public int getBackgroundColor() {
        return backgroundColor;
    }


    public int getDurationLimit() {
        return durationLimit;
    }


    public DisplayMode getType() {
        return type;
    }


    public int getGravity() {
        return gravity;
    }

    public int getIconRes() {
        return iconRes;
    }
}
