/*
 * Shows a centred looping spinner with a line of hint text beneath it. The static show methods put
 * "title", "hint" and "cancel" into the arguments, add the fragment through the support
 * FragmentManager of a FragmentActivity, and commit while allowing state loss; for any other
 * Context they return null. When BaseDialog creates the dialog, getDialogView builds the layout
 * and keeps the hint TextView, so setHintText can change the text later. onResume replaces the
 * base class's fixed width with wrap-content, and onDismiss notifies an optional
 * ProgressDismissListener.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.utils.LogUtil;

/**
 * A fragment recreated by the system goes through the no-argument constructor, so a listener
 * passed to the other constructor is not restored.
 */
@SuppressLint("ValidFragment")
public class BaseProgressDialog extends BaseDialog {
    /**
     * Set in initProgressLayout as density × 10, truncated; at density 2.75 it is 27 px.
     */
    private int m10Dp;

    private TextView mContentTextView;
    private ProgressDismissListener mListener;

    public BaseProgressDialog() {

    }

    /**
     * The listener lives only in this field, not in the arguments Bundle.
     */
    public BaseProgressDialog(ProgressDismissListener listener) {
        mListener = listener;
    }

    /**
     * Unlike the overload without a listener, exceptions from the transaction propagate to the
     * caller.
     */
    public static BaseProgressDialog show(Context ctx, String title, String content, boolean cancel,
                                          ProgressDismissListener dismissListener) {
        LogUtil.logDebug("BaseProgressDialog", "show msg: title  = " + title + ", hint  = " + content);
        BaseProgressDialog dia = new BaseProgressDialog(dismissListener);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // The hint goes under "hint", which getContent reads back; BaseDialog's getDesc key "desc"
        // is not filled.
        bundle.putString("hint", content);
        bundle.putBoolean("cancel", cancel);
        dia.setArguments(bundle);
        if (ctx instanceof FragmentActivity) {
            FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
            ft.add(dia, "BaseProgressDialog");
            ft.commitAllowingStateLoss();
            return dia;
        }
        return null;
    }

    /**
     * Any exception while adding or committing is swallowed and yields null, just as for a
     * non-FragmentActivity context.
     */
    public static BaseProgressDialog show(Context ctx, String title, String content, boolean cancel) {
        LogUtil.logDebug("BaseProgressDialog", "show msg: title  = " + title + ", hint  = " + content);
        BaseProgressDialog dia = new BaseProgressDialog(null);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("hint", content);
        bundle.putBoolean("cancel", cancel);
        dia.setArguments(bundle);
        try {
            if (ctx instanceof FragmentActivity) {
                FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
                ft.add(dia, "BaseProgressDialog");
                ft.commitAllowingStateLoss();
                return dia;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    @Override
    public void onResume() {
        // super runs first and sets the 26×10dp width; the wrap-content layout below then
        // overrides it.
        super.onResume();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal path, including cancel and back press; the listener is called
        // after the fragment's own handling.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismissed();
        }
    }

    @Override
    protected View getDialogView(String title, String content) {
        // Both parameters are ignored; the text comes straight from the "hint" argument.
        return initProgressLayout(getContent());
    }

    /**
     * Does nothing until getDialogView has built the TextView, so an early call is lost.
     */
    public void setHintText(String hint) {
        if (mContentTextView != null) {
            mContentTextView.setText(hint);
        }
    }

    private String getContent() {
        return getArguments().getString("hint");
    }

    private View initProgressLayout(String content) {
        // Must be computed before initContent runs, because that method reads m10Dp for its top
        // padding.
        m10Dp = (int) (getResources().getDisplayMetrics().density * 10);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        // 20dp of padding on every side around the spinner and the text.
        ll.setPadding(m10Dp * 2, m10Dp * 2, m10Dp * 2, m10Dp * 2);
        ll.setGravity(Gravity.CENTER);

        ll.addView(initProgress());

        mContentTextView = initContent(content);
        ll.addView(mContentTextView);

        return ll;
    }

    private TextView initContent(String content) {
        TextView contentTv = new TextView(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentTv.setLayoutParams(lp);
        contentTv.setGravity(Gravity.CENTER);
        // A 10dp top padding separates the text from the spinner above it.
        contentTv.setPadding(0, m10Dp, 0, 0);
        contentTv.setText(content);
        contentTv.setTextColor(getResources().getColor(R.color.qiju_white));

        return contentTv;
    }

    private ImageView initProgress() {
        ImageView img = new ImageView(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        img.setLayoutParams(lp);

        // Eight frames at 100 ms each give an 800 ms cycle, and setOneShot(false) repeats it
        // indefinitely.
        AnimationDrawable anim = new AnimationDrawable();
        anim.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_00), 100);
        anim.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_01), 100);
        anim.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_02), 100);
        anim.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_03), 100);
        anim.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_04), 100);
        anim.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_05), 100);
        anim.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_06), 100);
        anim.addFrame(getContext().getResources().getDrawable(R.drawable.round_spinner_fade_07), 100);
        anim.setOneShot(false);

        img.setBackgroundDrawable(anim);
        // The animation starts as soon as the view is built, not when the dialog becomes visible.
        if (anim != null && !anim.isRunning()) {
            anim.start();
        }

        return img;
    }

    /**
     * A concrete class with an empty callback; callers subclass it and override onDismissed.
     */
    public static class ProgressDismissListener {
        public void onDismissed() {

        }
    }

}
