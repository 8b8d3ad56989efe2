package com.iqiyi.openqiju.ui.widget.popupwindow;

import android.content.Context;

import com.iqiyi.openqiju.R;

/**
 * Bottom sheet of the ways to share a meeting or live show; items report the ids 101 WeChat,
 * 102 WeChat moments, 103 e-mail, 104 copy to the clipboard.
 */
public class SharePopupWindow extends OptionPopupWindow {

    public interface OnShareItemListener {
        void onShareItem(Context context, int id);
    }

    private final OnShareItemListener mListener;

    public SharePopupWindow(Context context, OnShareItemListener listener) {
        // The order of labels and icons must stay in step with the ids: row i reports 101 + i.
        super(context, new String[]{
                context.getString(R.string.qiju_share_wechat),
                context.getString(R.string.qiju_share_wechat_moments),
                context.getString(R.string.qiju_share_email),
                context.getString(R.string.qiju_share_copy_link)
        }, new int[]{R.mipmap.qiju_share_wechat_icon, R.mipmap.qiju_share_moments_icon,
                R.mipmap.qiju_share_email_icon, R.mipmap.qiju_live_share_clipboard}, -1);
        mListener = listener;
    }

    @Override
    void onOption(Context context, int index) {
        if (mListener != null) {
            // Row 0..3 becomes id 101..104; for example the clipboard row, index 3, reports 104.
            mListener.onShareItem(context, 101 + index);
        }
    }
}
