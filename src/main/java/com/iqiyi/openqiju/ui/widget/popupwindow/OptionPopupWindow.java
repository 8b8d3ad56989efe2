/*
 * Builds a full-width popup of 50dp text rows, one per label plus a final cancel row, and leaves
 * subclasses to map a chosen index to their own callback. Each row's click closes the popup first
 * and then, for every row except cancel, calls onOption with the row's index. Nothing here
 * positions the window; callers show it themselves.
 */
package com.iqiyi.openqiju.ui.widget.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Bottom sheet of options (an optional icon left of each label, the checked one marked) and a
 * cancel row; a tap on an option reports its index and closes the sheet.
 */
abstract class OptionPopupWindow extends PopupWindow {

    OptionPopupWindow(final Context context, String[] labels, int[] iconResIds, int checked) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        // Runs once past the last label to add the cancel row at index labels.length.
        for (int i = 0; i <= labels.length; i++) {
            final int index = i;
            TextView row = new TextView(context);
            row.setGravity(Gravity.CENTER);
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            if (i < labels.length) {
                row.setText(labels[i]);
                // Highlights the row whose index equals checked; -1 matches no row.
                row.setTextColor(i == checked ? Color.rgb(0x2c, 0xc9, 0x84) : Color.rgb(0x44, 0x44, 0x44));
                // Icons are optional: a null array, or one shorter than labels, leaves the
                // remaining rows without an icon.
                if (iconResIds != null && i < iconResIds.length) {
                    row.setCompoundDrawablesWithIntrinsicBounds(iconResIds[i], 0, 0, 0);
                }
            } else {
                row.setText(android.R.string.cancel);
                row.setTextColor(Color.rgb(0x99, 0x99, 0x99));
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before onOption runs, and a tap on the cancel row only
                    // closes it.
                    dismiss();
                    if (index < labels.length) {
                        onOption(context, index);
                    }
                }
            });
            content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Called from a row's click with an index from 0 to labels.length - 1.
     */
    abstract void onOption(Context context, int index);
}
