/*
 * Builds an on-screen numeric keypad in code: three rows of digit keys 1–9, then a bottom row with
 * a confirm key labelled with the join string, the 0 key and a delete key. Digit keys append their
 * digit to an optional bound TextView and report it to an optional listener. The delete key
 * removes the last character on a click and empties the text on a long press. The confirm key only
 * notifies the listener. Every click reads the listener and TextView anew, so both can be set or
 * replaced at any time.
 */
package com.iqiyi.openqiju.ui.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;

public class KeyboardPassword extends LinearLayout {

    private Context context;
    private OnKeyClickListener keyClickListener;
    private TextView inputView;
    /**
     * Field initializers run after the LinearLayout constructor returns but before buildLayout, so
     * both margins are already in pixels when the keys are created. They are read from the
     * application context, not the view's context.
     */
    private int horizontalMargin = (int) QijuApp.getContext().getResources().getDimension(R.dimen.qiju_dimen_dp_5);
    private int verticalMargin = (int) QijuApp.getContext().getResources().getDimension(R.dimen.qiju_dimen_dp_10);

    /**
     * Every callback has an empty body, so a listener overrides only the events it needs.
     */
    public abstract static class OnKeyClickListener {
        public void onDigit(int digit) {
        }

        public void onDelete() {
        }

        public void onClear() {
        }

        public void onConfirm() {
        }
    }

    public KeyboardPassword(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildLayout(context);
    }

    public KeyboardPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout(context);
    }

    public KeyboardPassword(Context context) {
        super(context);
        buildLayout(context);
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this.keyClickListener = listener;
    }

    /**
     * Optional; while it is null, keys only notify the listener and no text is edited.
     */
    public void setTextView(TextView textView) {
        this.inputView = textView;
    }

    private void buildLayout(Context context) {
        // Stored before any key is built, because the key factories create their views with this
        // context.
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // digits 1-9
        for (int row = 0; row < 3; row++) {
            // Row 0 gives 1, 2, 3, row 1 gives 4, 5, 6 and row 2 gives 7, 8, 9, added top to
            // bottom in that order.
            int[] row_digits = new int[]{row * 3 + 1, row * 3 + 2, row * 3 + 3};
            addView(createRow(row_digits));
        }

        // bottom row: join / 0 / backspace
        addView(createBottomRow());
    }

    private TextView createDigitKey(final int digit) {
        TextView key = new TextView(context);
        key.setTextColor(getResources().getColor(R.color.qiju_keyboard_password_black));
        key.setGravity(Gravity.CENTER);
        key.setText(digit+"");
        key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
        setKeyBackground(key,R.mipmap.qiju_keyboard_password_number_bg,R.mipmap.qiju_keyboard_password_number_bg_pressed);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = verticalMargin;
        params.bottomMargin = verticalMargin;
        // Each side margin is the sum of both margin values, so neighbouring keys are separated by
        // twice that sum.
        params.leftMargin = horizontalMargin+verticalMargin;
        params.rightMargin = horizontalMargin+verticalMargin;
        key.setLayoutParams(params);
        key.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inputView!=null)
                    inputView.setText(inputView.getText()+String.valueOf(digit));
                if (keyClickListener != null)
                    keyClickListener.onDigit(digit);
            }
        });
        return key;
    }

    // action 100: confirm key, 101: delete key
    private LinearLayout createFunctionKey(final int action, String label, int drawable) {
        LinearLayout key = new LinearLayout(context);
        key.setGravity(Gravity.CENTER);
        setKeyBackground(key,R.mipmap.qiju_keyboard_password_func_bg,R.mipmap.qiju_keyboard_password_func_bg_pressed);
        TextView text = new TextView(context);
        text.setTextColor(getResources().getColor(R.color.qiju_white));
        text.setText(label);
        // A drawable id of 0 means no icon. The join key passes 0, and the delete key passes its
        // icon with an empty label.
        if(0!=drawable)
            text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(drawable),null,null,null);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = verticalMargin;
        params.bottomMargin = verticalMargin;
        params.leftMargin = horizontalMargin+verticalMargin;
        params.rightMargin = horizontalMargin+verticalMargin;
        key.setLayoutParams(params);
        key.addView(text);
        key.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any action other than 100 is handled as delete on a normal click.
                if (action == 100) {
                    if (keyClickListener != null)
                        keyClickListener.onConfirm();
                } else {
                    // The emptiness check keeps the end index of subSequence from reaching -1. For
                    // example, "123" becomes "12".
                    if(inputView!=null && !TextUtils.isEmpty(inputView.getText()))
                        inputView.setText(inputView.getText().subSequence(0,inputView.getText().length()-1));
                    if (keyClickListener != null)
                        keyClickListener.onDelete();
                }
            }
        });
        key.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the delete key clears on a long press. Returning true consumes the long
                // press for both keys, so no click follows it.
                if (action == 101) {
                    if(inputView!=null)
                        inputView.setText("");
                    if (keyClickListener != null)
                        keyClickListener.onClear();
                }
                return true;
            }
        });
        return key;
    }

    /**
     * The row matches the parent's width and centres its keys, so each set of three keys sits
     * centred horizontally.
     */
    private LinearLayout createRow(int[] digits) {
        LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setGravity(Gravity.CENTER);

        for (int i = 0; i < digits.length; i++) {
            TextView digitKey = createDigitKey(digits[i]);
            row.addView(digitKey);
        }
        return row;
    }

    private LinearLayout createBottomRow() {
        LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setGravity(Gravity.CENTER);

        LinearLayout joinKey = createFunctionKey(100,getResources().getString(R.string.qiju_hint_join),0);
        TextView zeroKey = createDigitKey(0);
        LinearLayout deleteKey = createFunctionKey(101,"",R.mipmap.qiju_keyboard_func_delete_icon);

        // Added left to right as confirm, 0, delete, so the 0 key lines up under the middle digit
        // column.
        row.addView(joinKey);
        row.addView(zeroKey);
        row.addView(deleteKey);
        return row;
    }

    /**
     * The pressed entry is added first because a StateListDrawable uses the first state set that
     * matches. The second entry matches every state that is not pressed.
     */
    public void setKeyBackground(View key,int normal,int press){
       StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed},getResources().getDrawable(press));
        bg.addState(new int[]{-android.R.attr.state_pressed},getResources().getDrawable(normal));
        key.setBackgroundDrawable(bg);
    }
}
