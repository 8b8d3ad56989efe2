/*
 * Shows a download progress dialog with a title, a progress bar and a percentage label. show
 * stores "title" and "cancel" in the arguments, remembers the Context in a static field, and adds
 * the fragment through a FragmentActivity's support manager, or returns null for any other
 * Context. The dialog uses its own style, and getDialogView inflates the layout from that stored
 * Context and keeps the bar and label so that setProgress can update them. The base onResume
 * sizing of 26×10dp, centred, still applies.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.utils.LogUtil;

public class UpdateProgressDialog extends BaseDialog {
    private TextView des;
    private ProgressBar mProgress;

    /**
     * Static, so it is shared by all instances and the latest show call wins; initDialogView needs
     * it set before the dialog is created.
     */
    private static Context mContext;

    public static UpdateProgressDialog show(Context context, String title, boolean cancel) {
        LogUtil.logDebug("UpdateProgressDialog", "show msg : title  = " + title);

        UpdateProgressDialog dia = new UpdateProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean("cancel", cancel);
        dia.setArguments(bundle);

        mContext = context;
        if (context instanceof FragmentActivity) {
            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
            ft.add(dia, "UpdateProgressDialog");
            ft.commitAllowingStateLoss();
            return dia;
        }

        return null;
    }

    @Override
    public Dialog getDialogBuilder() {
        // Uses a different style from the base class's default.
        return new Dialog(getActivity(), R.style.base_confirm_dialog);
    }

    @Override
    protected View getDialogView(String title, String desc) {
        return initDialogView();
    }

    private View initDialogView() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null);
        TextView title = (TextView) v.findViewById(R.id.tv_title);
        des = (TextView) v.findViewById(R.id.tv_percent);
        mProgress = (ProgressBar) v.findViewById(R.id.progressbar);

        // The title comes from a fixed string resource; the "title" argument is not displayed.
        title.setText(mContext.getString(R.string.qiju_hint_downloading_new_version));
        return v;
    }

    /**
     * Ignored until the view is built; progress 42 sets the bar to 42 and the label to "42%".
     */
    public void setProgress(int progress) {
        if (mProgress != null) {
            mProgress.setProgress(progress);
            des.setText(progress + "%");
        }
    }

}
