/*
 * A confirm dialog built entirely in code, with an optional title, an optional description and a
 * row of equal-width buttons on a green background. The static show overloads pack the texts,
 * button labels and style arrays into the fragment arguments and show the dialog only when given a
 * FragmentActivity. getDialogView later reads the labels and colours back to build the layout. A
 * button tap reports its index to ButtonListener and then dismisses the dialog, which leads
 * onDismiss to call onDismiss2. In specify mode, index 0 of each style array styles the title and
 * index i+1 styles button i.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;

/**
 * Confirm dialog with green buttons.
 */
@SuppressLint("ValidFragment")
public class GreenButtonConfirmDialog extends BaseDialog {

    /**
     * This is set only through the constructor, so with the no-argument constructor it stays null
     * and a button tap just dismisses the dialog.
     */
    private ButtonListener mListener;

    /**
     * Callers pass these type codes to show, which stores them under "type"; getTypeImgResource
     * maps each code to an icon resource.
     */
    public static final int TYPE_LOGOUT = 1;
    public static final int TYPE_INTERNET = 2;
    public static final int TYPE_VERSION_UPDATE = 3;

    /**
     * getDimension returns pixels as a float, and the int cast truncates it. Each value is read
     * from the application context whenever an instance is created.
     */
    private int dp10 = (int)(QijuApp.getAppContext().getResources().getDimension(R.dimen.qiju_dimen_dp_10));
    private int dp45 = (int)(QijuApp.getAppContext().getResources().getDimension(R.dimen.qiju_dimen_dp_45));
    private int dp30 = (int)(QijuApp.getAppContext().getResources().getDimension(R.dimen.qiju_dimen_dp_30));
    private int dp127 = (int)(QijuApp.getAppContext().getResources().getDimension(R.dimen.qiju_dimen_dp_127));
    private int dp41 = (int)(QijuApp.getAppContext().getResources().getDimension(R.dimen.qiju_dimen_dp_41));

    /**
     * These are colour resource IDs meant for arrayColors; every entry is resolved with getColor
     * before use.
     */
    public static final int COLOR_ID_WHITE = R.color.qiju_white;
    public static final int COLOR_ID_GREEN = R.color.qiju_text_green;
    public static final int COLOR_ID_RED = R.color.qiju_text_orange;
    public static final int COLOR_ID_DARK_GRAY = R.color.qiju_actionbar_grey;
    public static final int COLOR_ID_GRAY = R.color.qiju_dialog_desc_grey;

    /**
     * Both methods are empty, so callers override only what they need. onButtonClick receives the
     * tapped label's index in arrayItems.
     */
    public static class ButtonListener {
        public void onButtonClick(Context context, int index) {
        }

        public void onDismiss2() {

        }
    }

    public GreenButtonConfirmDialog() {

    }


    public GreenButtonConfirmDialog(ButtonListener listener) {
        mListener = listener;
    }

    /**
     * Passing null colours makes every button fall back to white text in initButton.
     */
    public static GreenButtonConfirmDialog show(Context context, int type, String title, String desc, String[] arrayItems, boolean cancel, ButtonListener listener) {
        return show(context, type, title, desc, arrayItems, null, cancel, listener);
    }

    /**
     * With specify false, arrayColors, if given, is indexed by button position alone and has no
     * title slot.
     */
    public static GreenButtonConfirmDialog show(Context context, int type, String title, String desc, String[] arrayItems, int[] arrayColors, boolean cancel, ButtonListener listener) {
        GreenButtonConfirmDialog dialog = new GreenButtonConfirmDialog(listener);
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("desc", desc);
        args.putStringArray("arrays", arrayItems);
        args.putBoolean("cancel", cancel);
        args.putIntArray("colors", arrayColors);
        args.putBoolean("specify", false);
        dialog.setArguments(args);

        // For any other context the dialog is returned without being shown.
        if (context instanceof FragmentActivity) {
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "BaseConfirmDialog");
        }

        return dialog;
    }

    /**
     * With specify true, the gravity, size and colour arrays each need arrayItems.length + 1
     * entries. For two buttons that means three entries: index 0 for the title, 1 for the first
     * button and 2 for the second.
     */
    public static GreenButtonConfirmDialog show(Context context, int type, String title, String desc, String[] arrayItems, int[] arrayGravities, int[] textSizes, int[] arrayColors, boolean cancel, ButtonListener listener) {
        GreenButtonConfirmDialog dialog = new GreenButtonConfirmDialog(listener);
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("desc", desc);
        args.putStringArray("arrays", arrayItems);
        args.putBoolean("cancel", cancel);
        args.putIntArray("gravities", arrayGravities);
        args.putIntArray("textSizes", textSizes);
        args.putIntArray("colors", arrayColors);
        args.putBoolean("specify", true);
        dialog.setArguments(args);

        if (context instanceof FragmentActivity) {
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "BaseConfirmDialog");
        }

        return dialog;
    }

    @Override
    protected View getDialogView(String title, String desc) {
        return initConfirmLayout(title, desc, getArrayItems(), getArrayColors());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base dismissal runs first, then onDismiss2. Because a button tap calls dismiss,
        // onButtonClick always runs before onDismiss2 for that tap.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss2();
        }
    }

    private View initConfirmLayout(String title, String desc, String[] arrayItems, int[] arrayColors) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        // A null or empty title or description adds no view at all, so the buttons then sit
        // directly under whatever is left.
        if (!TextUtils.isEmpty(title)) {
            TextView textViewTitle = initTextView(title);
            if(getSpecify()){
                textViewTitle.setTextColor(getResources().getColor(arrayColors[0]));
                textViewTitle.setGravity(getTextGravities()[0]);
                textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSizes()[0]);
            }
            layout.addView(textViewTitle);
        }


        if (!TextUtils.isEmpty(desc)) {
            TextView textViewContent = initTextDesc(desc);
            if(getSpecify()){
                // The description shares gravity index 0 with the title, while its colour and size
                // keep the defaults from initTextDesc.
                textViewContent.setGravity(getTextGravities()[0]);
            }
            layout.addView(textViewContent);
        }

        LinearLayout layoutButtons = initButtons(arrayItems, arrayColors);
        layout.addView(layoutButtons);
        return layout;
    }

    private String[] getArrayItems() {
        return getArguments().getStringArray("arrays");
    }

    private int[] getArrayColors() {
        return getArguments().getIntArray("colors");
    }

    private LinearLayout initButtons(String[] arrayItems, int[] arrayColors) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setPadding(dp30, 0, dp30, 2 * dp10);
        // The weight sum of 1 matches the per-button weight of 1/n, so n buttons split the width
        // evenly.
        layout.setWeightSum(1f);
        layout.setGravity(Gravity.CENTER);

        // arrayItems must be non-null here, because its length is read without a check.
        for (int i = 0; i < arrayItems.length; i++) {
            TextView textView = initButton(i, arrayItems[i], 1f / arrayItems.length, arrayItems.length);
            if(getSpecify()){
                // The offset of one skips the title's slot in the specify-mode arrays.
                textView.setTextColor(getResources().getColor(getArrayColors()[i + 1]));
                textView.setGravity(getTextGravities()[i + 1]);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSizes()[i + 1]);
            }
            layout.addView(textView);
        }

        return layout;
    }

    private TextView initTextView(String title) {
        TextView textView = new TextView(getActivity());
        // Only top padding is set, so the title sits 3*dp10 below the dialog edge and lets the
        // description's own padding space what follows.
        textView.setPadding(0, 3 * dp10, 0, 0);
        textView.setTextColor(getActivity().getResources().getColor(R.color.qiju_actionbar_grey));
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private TextView initTextDesc(String content) {
        TextView textView = new TextView(getActivity());
        // The description is left-aligned with 3*dp10 side padding, and 3*dp10 padding below
        // separates it from the buttons.
        textView.setPadding(3 * dp10, dp10, 3 * dp10, 3 * dp10);
        textView.setTextColor(getActivity().getResources().getColor(R.color.qiju_dialog_desc_grey));
        textView.setGravity(Gravity.LEFT);
        textView.setText(content);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return textView;
    }

    private View initDivider() {
        View divider = new View(getActivity());
        divider.setBackgroundColor(getResources().getColor(R.color.qiju_seperate_line_grey));
        // This is a one-pixel horizontal line; initVerticalDivider below is its one-pixel-wide
        // vertical counterpart.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return divider;
    }

    private View initVerticalDivider() {
        View divider = new View(getActivity());
        divider.setBackgroundColor(getResources().getColor(R.color.qiju_seperate_line_grey));
        divider.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        return divider;
    }

    @Override
    public Dialog getDialogBuilder() {
        // The dialog is created with the base_confirm_dialog style, against the hosting activity.
        return new Dialog(getActivity(), R.style.base_confirm_dialog);
    }

    private TextView initButton(final int position, String text, float weight, int length) {
        TextView textView = new TextView(getActivity());
        // Without specify, colours are indexed directly by position. For example, colours {GREEN,
        // RED} give button 0 green text and button 1 red text. With no colours at all, every
        // button is white.
        if (!getSpecify()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            if (getArrayColors() != null) {
                textView.setTextColor(getResources().getColor(getArrayColors()[position]));
            } else {
                textView.setTextColor(getResources().getColorStateList(R.color.qiju_white));
            }
            textView.setGravity(Gravity.CENTER);
        } else {
            textView.setTextColor(getResources().getColor(getArrayColors()[position + 1]));
            textView.setGravity(getTextGravities()[position + 1]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSizes()[position + 1]);
        }
        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.qiju_bg_rectangle_confirm_green));
        textView.setClickable(true);
        textView.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp41);
        params.gravity = Gravity.CENTER;
        params.weight = weight;
        // Every button except the last gets a 3*dp10 right gap. With three buttons, positions 0
        // and 1 get the margin and position 2 does not; a single button gets none.
        if (length > 1 && position != length - 1) {
            params.setMargins(0, 0, dp10 * 3, 0);
        }
        textView.setLayoutParams(params);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener runs before dismiss, so it can still use the activity while the
                    // dialog is closing.
                    mListener.onButtonClick(getActivity(), position);
                }
                dismiss();
            }
        });
        return textView;
    }

    /**
     * Types 1 and 3 keep the logout icon and type 2 gets the internet-error icon. Any other value,
     * such as 0, falls to the version-update icon.
     */
    private int getTypeImgResource(int type) {
        int imgRes = R.mipmap.qiju_dialog_logout_ic;
        switch (type) {
            case TYPE_LOGOUT:
            case TYPE_VERSION_UPDATE:
                break;
            case TYPE_INTERNET:
                imgRes = R.mipmap.qiju_dialog_internet_err_ic;
                break;
            default:
                imgRes = R.mipmap.qiju_dialog_version_update_ic;
                break;
        }
        return imgRes;
    }

}
