/*
 * Lists repeat types with the current one highlighted and forwards the tapped index to a listener.
 */
package com.iqiyi.openqiju.ui.widget.popupwindow;

import android.content.Context;

/**
 * Bottom sheet of the repeat types of a meeting, the current one marked.
 */
public class RepeatTypePopup extends OptionPopupWindow {

    public interface RepeatTypeListener {
        void onRepeatTypeSelected(Context context, int option);
    }

    private final RepeatTypeListener mListener;

    public RepeatTypePopup(Context context, String[] repeatTypes, int current, RepeatTypeListener listener) {
        // No icons; current is the index to mark, or -1 for none.
        super(context, repeatTypes, null, current);
        mListener = listener;
    }

    @Override
    void onOption(Context context, int index) {
        if (mListener != null) {
            mListener.onRepeatTypeSelected(context, index);
        }
    }
}
