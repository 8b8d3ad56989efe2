package com.iqiyi.openqiju.ui.widget.popupwindow;

import android.content.Context;

/**
 * Bottom sheet offering the ways to cancel (or delete) a repeating meeting: index 0 this
 * occurrence, index 1 all of them.
 */
public class ActionPopupWindow extends OptionPopupWindow {

    public interface CancelOptionListener {
        void onOptionSelected(Context context, int index);
    }

    private final CancelOptionListener mListener;

    /**
     * Passes -1 as the checked index, so no row is marked; the index reported is the position in
     * titles.
     */
    public ActionPopupWindow(Context context, String[] titles, int[] iconResIds, CancelOptionListener listener) {
        super(context, titles, iconResIds, -1);
        mListener = listener;
    }

    @Override
    void onOption(Context context, int index) {
        // A null listener is allowed; the sheet then only closes.
        if (mListener != null) {
            mListener.onOptionSelected(context, index);
        }
    }
}
