package com.iqiyi.openqiju.ui.widget.popupwindow;

import android.content.Context;

import com.iqiyi.loginui.ui.widget.ChoicePopupWindow;

/**
 * Bottom sheet of the ways to add attendees (pick members, type a phone or e-mail).
 */
public class SourceSelectPopup extends ChoicePopupWindow {

    public interface SourceSelectListener {
        void onSourceSelected(Context context, int index);
    }

    public SourceSelectPopup(Context context, String[] options, final SourceSelectListener listener) {
        // Hands on each choice's index in options unchanged; listener is used without a null
        // check, so it must be given.
        super(context, null, options, new OnChoiceClickListener() {
            @Override
            public void onItemClick(Context context, int index) {
                listener.onSourceSelected(context, index);
            }
        });
    }
}
