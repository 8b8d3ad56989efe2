/*
 * Static helpers for Android UI code: they convert dp and sp to whole pixels from the display
 * metrics, read the screen size, show and hide the soft keyboard, and apply the app's activity
 * transition. The class also declares callback types that carry a result or an error together with
 * a Context. Each alternate name delegates to one implementation, so a change to dp2px,
 * showSoftInput or hideSoftInput changes every alias with it.
 */
package com.iqiyi.openqiju.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.iqiyi.openqiju.R;

/**
 * Screen sizes, dp/sp to pixels, the soft keyboard, and the callbacks through which ContactApi
 * answers on the main thread.
 */
public class UIUtils {

    /** The answer of a request: the parsed data, or the server's error code and message. */
    public static abstract class UIResponseCallback2<T> {
        public abstract void uiCallback(Context context, T data);

        /**
         * The error path gets the code and the message as strings, so numeric codes from a server
         * arrive as text.
         */
        public abstract void uiCallbackError(Context context, String code, String msg);
    }

    /**
     * A variant with only a success path, for callers that have no error case to report.
     */
    public static abstract class UIResponseCallback<T> {
        public abstract void uiCallback(Context context, T data);
    }

    /**
     * VcodeCallback answers with either a text message or a drawable image.
     */
    public interface VcodeCallback {
        void onTextReturn(String msg);

        void onImageReturn(Drawable drawable);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, 1 dp at density 2.625 gives 2.625 + 0.5 = 3.125, which becomes 3. Negative
        // results are truncated toward zero instead.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * The aliases on these lines only forward to dp2px.
     */
    public static int dpToPx(Context context, float dp) { return dp2px(context, dp); }
    public static int dip2px(Context context, float dp) { return dp2px(context, dp); }
    public static int dipToPx(Context context, float dp) { return dp2px(context, dp); }
    public static int a(Context context, float dp) { return dp2px(context, dp); }

    public static int getSpToPix(Context context, float sp) {
        // SP_UNIT scales by the user's font scale as well as the density. For example, 14 sp at
        // density 2 with font scale 1.15 gives 32.2 + 0.5, which becomes 32.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    public static void showSoftInput(Context context, View view) {
        // The view is focused first because the input method manager shows the keyboard for the
        // focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user, so the system
        // may decline it.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftKeyboard(Context context, View view) { showSoftInput(context, view); }
    public static void showKeyboard(Context context, View view) { showSoftInput(context, view); }

    // Hides the keyboard of the activity's focused view; a context that is no activity has none.
    public static void hideSoftInput(Context context) {
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The focused view's window token names the window whose keyboard is hidden; flags 0
            // means no extra conditions.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Context context) { hideSoftInput(context); }
    public static void hideKeyboard(Context context) { hideSoftInput(context); }
    public static void closeSoftKeyboard(Context context) { hideSoftInput(context); }
    public static void c(Context context) { hideSoftInput(context); }
    // Called once the login progress dialog is gone: the keyboard goes with it (inferred).
    public static void dismissLoading(Activity activity) { hideSoftInput(activity); }

    public static void applyTransitionAnimation(Activity activity) {
        // overridePendingTransition takes effect only when called right after startActivity or
        // finish.
        activity.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }
}
