/*
 * Shows a single-message prompt card with an OK icon above the text. show stores "hint" and
 * "cancel" in the arguments and adds the fragment through a FragmentActivity's support manager,
 * committing while allowing state loss; any other Context returns null. When BaseDialog builds the
 * dialog, getDialogView returns one styled TextView as the entire content, and onResume switches
 * the window to wrap-content.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.utils.LogUtil;

@SuppressLint("ValidFragment")
public class BasePromptDialog extends BaseDialog {
    /**
     * Read from application resources; doubled for the card padding and used once as the gap
     * between icon and text.
     */
    private int m10Dp = (int) QijuApp.getInstance().getResources().getDimension(R.dimen.qiju_dimen_dp_10);

    public static BasePromptDialog show(Context ctx, String content, boolean cancel) {
        LogUtil.logDebug("BasePromptDialog", "show msg : hint  = " + content);

        BasePromptDialog dia = new BasePromptDialog();
        Bundle bundle = new Bundle();
        bundle.putString("hint", content);
        bundle.putBoolean("cancel", cancel);
        dia.setArguments(bundle);
        if (ctx instanceof FragmentActivity) {
            FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
            ft.add(dia, "BasePromptDialog");
            ft.commitAllowingStateLoss();
            return dia;
        }

        return null;
    }

    @Override
    public void onResume() {
        // super sets the base 26×10dp width first; the lines below replace it with wrap-content in
        // both directions.
        super.onResume();
        android.view.Window window = getDialog().getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected View getDialogView(String title, String content) {
        return initPromptLayout(getContent());
    }

    private String getContent() {
        return getArguments().getString("hint");
    }

    /**
     * The TextView is the entire card: a white rectangle background, the icon as its top compound
     * drawable, and text at 15 dip, which ignores the user's font-scale setting.
     */
    private View initPromptLayout(String content) {
        TextView contentTv = new TextView(getActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentTv.setLayoutParams(lp);
        contentTv.setGravity(Gravity.CENTER);
        contentTv.setPadding(m10Dp * 2, m10Dp * 2, m10Dp * 2, m10Dp * 2);
        contentTv.setText(content);
        contentTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        contentTv.setTextColor(getResources().getColor(R.color.qiju_actionbar_grey));
        contentTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.qiju_bg_rectangle_white));
        contentTv.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.mipmap.qiju_base_prompt_dialog_ok_icon), null, null);
        contentTv.setCompoundDrawablePadding(m10Dp);
        return contentTv;
    }

}
