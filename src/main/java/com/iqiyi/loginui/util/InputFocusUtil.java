/*
 * Shows or hides the soft keyboard for an activity and declares callback interfaces for results,
 * two-step outcomes, finished actions and image loads. Showing is deferred: a Timer fires after
 * 300 ms on its own thread and posts the focus and keyboard request back to the UI thread, so both
 * keyboard methods need the context to be an Activity.
 */
package com.iqiyi.loginui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

public class InputFocusUtil {
    public static void showKeyboardDelayed(final Context context, final EditText editText) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // 显示软键盘
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is made focusable in both modes before focus is requested,
                        // because requestFocus does nothing on a view that cannot take focus.
                        editText.setFocusable(true);
                        editText.setFocusableInTouchMode(true);
                        editText.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(editText, 0);
                    }
                });
            }
        }, 300);
    }


    public static void hideKeyboard(Context context) {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding needs a window token from the focused view, so nothing happens when no view
            // has focus; HIDE_NOT_ALWAYS leaves open a keyboard the user opened explicitly.
            if (((Activity) context).getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public interface ResultCallback<Result> {
        void onResult(Context context, Result result);
    }

    public interface TwoStepCallback<Result> {
        void onResult(Context context, Result result);

        void onFailure(Context context, String errorCode, String errorMsg);
    }

    public interface ActionCallback {
        void onDone();

        void onError(String errorCode, String errorMsg);
    }

    public interface ImageLoadCallback {
        void onImageLoaded(Drawable imageDrawable);
        void onLoadError(String errorMsg);
    }
}
