/*
 * Shows a looping spinner with a white message under it inside a wrap-content fragment dialog. The
 * static show methods put the title, the message (under "hint") and the cancel flag into the
 * arguments, then add the fragment through the host activity's support FragmentManager with a
 * state-loss-tolerant commit. When BaseDialog asks for a view, getDialogView ignores the title and
 * description it is given and builds a vertical layout in code from the "hint" argument. onDismiss
 * forwards to an optional DismissListener.
 */
package com.iqiyi.loginui.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqiyi.loginui.R;

/**
 * The framework recreates this fragment through the no-arg constructor, so a recreated dialog has
 * no listener. ValidFragment is suppressed for the constructors that take one.
 */
@SuppressLint("ValidFragment")
public class BaseProgressDialog extends BaseDialog {

    /**
     * Called from onDismiss, so it fires for both user cancels and programmatic dismissal.
     */
    private BaseProgressDialog.DismissListener mListener;
    /**
     * Set by initProgressLayout before initContent reads it for padding, so that call order must
     * be kept.
     */
    private int m10Dp;

    public BaseProgressDialog() {
    }

    public BaseProgressDialog(Context context) {
        super(context);
    }

    public BaseProgressDialog(Context context, DismissListener listener) {
        super(context);
        this.mListener = listener;
    }

    /**
     * Returns null and shows nothing when the context is not a FragmentActivity; exceptions from
     * the commit propagate to the caller.
     */
    public static BaseProgressDialog show(Context context, String title, String message,
                                          boolean cancelable, DismissListener listener) {
        BaseProgressDialog dialog = new BaseProgressDialog(context, listener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // Stored under "hint", not "desc", because getContent reads that key.
        bundle.putString("hint", message);
        bundle.putBoolean("cancel", cancelable);
        dialog.setArguments(bundle);
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            beginTransaction.add(dialog, "BaseProgressDialog");
            beginTransaction.commitAllowingStateLoss();
            return dialog;
        }
        return null;
    }

    /**
     * Same as the listener overload without a listener, except that any exception while adding or
     * committing is swallowed and reported as a null return.
     */
    public static BaseProgressDialog show(Context context, String title, String message,
                                          boolean cancelable) {
        BaseProgressDialog dialog = new BaseProgressDialog(context, null);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("hint", message);
        bundle.putBoolean("cancel", cancelable);
        dialog.setArguments(bundle);
        try {
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
                beginTransaction.add(dialog, "BaseProgressDialog");
                beginTransaction.commitAllowingStateLoss();
                return dialog;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Replaces the fixed width that super.onResume set with wrap-content, while the
                // centre gravity set there stays.
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base handling runs first, then the optional listener is told.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismissed();
        }
    }

    @Override
    protected View getDialogView(String title, String desc) {
        // The title and desc parameters are not used; the only text shown is the "hint" argument.
        return initProgressLayout(getContent());
    }

    private String getContent() {
        return getArguments().getString("hint");
    }

    private View initProgressLayout(String text) {
        // The cast applies to density alone before the multiplication, so a density of 2.75
        // becomes 2 and gives 20 px.
        m10Dp = (int) getResources().getDisplayMetrics().density * 10;
        LinearLayout retView = new LinearLayout(getActivity());
        retView.setOrientation(LinearLayout.VERTICAL);
        // Padding is twice m10Dp on every side, for example 40 px when m10Dp is 20.
        retView.setPadding(m10Dp * 2, m10Dp * 2, m10Dp * 2, m10Dp * 2);
        retView.setGravity(Gravity.CENTER);
        retView.addView(initProgress());
        retView.addView(initContent(text));
        return retView;
    }

    private TextView initContent(String text) {
        TextView content = new TextView(getActivity());
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setGravity(Gravity.CENTER);
        // Top padding of one m10Dp separates the text from the spinner above it.
        content.setPadding(0, m10Dp, 0, 0);
        content.setText(text);
        content.setTextColor(getResources().getColor(R.color.white));
        return content;
    }

    private ImageView initProgress() {
        ImageView progress = new ImageView(getActivity());
        progress.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Eight frames at 100 ms each make an 800 ms cycle, which repeats because one-shot is
        // turned off below.
        AnimationDrawable progressDrawable = new AnimationDrawable();
        progressDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_00), 100);
        progressDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_01), 100);
        progressDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_02), 100);
        progressDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_03), 100);
        progressDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_04), 100);
        progressDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_05), 100);
        progressDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_06), 100);
        progressDrawable.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_07), 100);
        progressDrawable.setOneShot(false);
        progress.setBackgroundDrawable(progressDrawable);
        // The animation starts here, while the view is built, so the spinner already runs when the
        // dialog appears.
        if (progressDrawable != null && !progressDrawable.isRunning()) {
            progressDrawable.start();
        }
        return progress;
    }

    /**
     * A class with an empty default rather than an interface, so callers override only
     * onDismissed.
     */
    public static class DismissListener {
        public void onDismissed() {

        }
    }
}
