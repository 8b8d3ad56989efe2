/*
 * Shows a full-width agreement popup from a layout and reports the user's choice to an
 * AgreementListener. A click on either button sets mDecided before dismissing, so the dismiss
 * listener reports a decline only when the popup closes some other way, and the listener hears one
 * outcome per choice.
 */
package com.iqiyi.openqiju.ui.widget.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.iqiyi.openqiju.R;

/**
 * The user agreement shown on the first launch: it stays until the user agrees or declines;
 * the back key declines it.
 */
public class UserAgreementPopupWindow extends PopupWindow implements View.OnClickListener {

    public interface AgreementListener {
        void onAgree();

        void onDisagree();
    }

    private final AgreementListener mListener;
    /**
     * Set only by onClick; without it an agree click would also reach onDisagree through the
     * dismiss listener.
     */
    private boolean mDecided;

    public UserAgreementPopupWindow(Activity activity, AgreementListener listener) {
        // The final true makes the popup focusable, so it receives the back key.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_user_agreement, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mListener = listener;
        setOutsideTouchable(false);
        setBackgroundDrawable(new ColorDrawable(0));
        getContentView().findViewById(R.id.btn_agree).setOnClickListener(this);
        getContentView().findViewById(R.id.btn_disagree).setOnClickListener(this);
        // the back key dismisses the popup: that is a decline
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!mDecided && mListener != null) {
                    mListener.onDisagree();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        mDecided = true;
        dismiss();
        if (mListener == null) {
            return;
        }
        // Any other clicked view, here the disagree button, counts as a decline.
        if (v.getId() == R.id.btn_agree) {
            mListener.onAgree();
        } else {
            mListener.onDisagree();
        }
    }
}
