/*
 * Fragment-based dialog base that reads its settings (title, desc, cancel flag and others) from
 * the fragment arguments and builds a Dialog in onCreateDialog. Subclasses supply the content view
 * through getDialogView and may swap the Dialog instance or add a dismiss listener. Showing,
 * dismissing and committing all go through state-loss-tolerant paths, so they can run after the
 * host has saved its state. onResume fixes the window to a width of 26 times dp10 and centres it.
 */
package com.iqiyi.loginui.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.iqiyi.loginui.R;

public abstract class BaseDialog extends DialogFragment {

    private Context mContext;
    /**
     * Pixel size of the vr_dimen_dp_10 dimension truncated to int, set only by the Context
     * constructor; onResume multiplies it by 26, so 10 px gives a 260 px wide window.
     */
    private int dp10;

    public BaseDialog() {
    }

    public BaseDialog(Context context) {
        mContext = context;
        dp10 = (int) mContext.getResources().getDimension(R.dimen.vr_dimen_dp_10);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = getDialogBuilder();
        // One "cancel" argument governs both the back key and touches outside the dialog.
        dialog.setCancelable(getCancelable());
        dialog.setCanceledOnTouchOutside(getCancelable());
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back press is examined, and it is consumed when the dialog is not
                // cancelable; repeats and other keys fall through unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return !getCancelable();
                }
                return false;
            }
        });
        dialog.setOnDismissListener(getOnDismissListener());
        // Both values come from the arguments, so setArguments must have run before the dialog is
        // created.
        View dialogView = getDialogView(getTitle(), getDesc());
        // A null view leaves the Dialog without content rather than failing.
        if (dialogView != null) {
            dialog.setContentView(dialogView);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(dp10 * 26, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    //    获取对话框视图，具体实现由子类实现
    protected abstract View getDialogView(String title, String desc);

    //    获取对话框生成器
    public Dialog getDialogBuilder() {
        return new Dialog(getActivity(), R.style.base_dialog_style);
    }

    //    获取对话框关闭监听
    protected DialogInterface.OnDismissListener getOnDismissListener() {
        return null;
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // The transaction is committed allowing state loss instead of the framework show path.
        transaction.add(this, tag);
        // Returns the commit identifier, as the framework overload does.
        return transaction.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Dismissal also tolerates state loss, matching how show commits.
        dismissAllowingStateLoss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Routes through the transaction overload so both show paths commit the same way.
        show(manager.beginTransaction(), tag);
    }

    /**
     * Every getter below needs non-null arguments; a missing key yields the Bundle default of 0,
     * false or null.
     */
    protected int getType() {
        return getArguments().getInt("type");
    }


    protected String getTitle() {
        return getArguments().getString("title");
    }

    protected String getDesc() {
        return getArguments().getString("desc");
    }

    protected boolean getCancelable() {
        return getArguments().getBoolean("cancel");
    }

    protected boolean getSpecify() {
        return getArguments().getBoolean("specify");
    }

    protected int[] getTextSizes() {
        return getArguments().getIntArray("textSizes");
    }

    protected int[] getTextGravities() {
        return getArguments().getIntArray("gravities");
    }

}
