/*
 * Collects a four-character captcha through one hidden EditText and shows each typed character in
 * its own box beside a captcha image. Clicking any box opens the soft keyboard on the hidden
 * field. Every text change passes through onTextChanged, which repaints the boxes and notifies the
 * listeners. The refresh button asks the refresh listener for a new image, then empties the input
 * and the alert.
 */
package com.iqiyi.loginui.ui.dialog.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.loginui.R2;
import com.iqiyi.loginui.listener.OnInputFinishListener;
import com.iqiyi.loginui.util.SoftKeyboardUtil;

public class CaptchaDialogView extends FrameLayout implements TextWatcher
        ,View.OnClickListener{
    /**
     * 验证码图片
     */
    private ImageView imageCaptcha;

    /**
     * 刷新按钮
     */
    private ImageButton refreshButton;

    /**
     * 提示信息
     */
    private TextView alertView;

    /**
     * 实际接受输入的隐藏的输入框
     */
    private EditText hiddenEditText;

    /**
     * 输入框
     */
    private TextView[] inputViews = new TextView[4];

    private OnCaptchaInputListener inputListener;

    private OnInputFinishListener finishListener;

    private OnRefreshListener refreshListener;

    public CaptchaDialogView(Context context) {
        super(context);
        initView(context);
    }

    public CaptchaDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CaptchaDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors run this, so every view field is set before any listener can fire.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R2.LayoutRes.dialog_confirm_view_captcha, this, true);
        imageCaptcha = (ImageView) view.findViewById(R2.IdRes.dialog_captcha_iv_code);
        refreshButton = (ImageButton) view.findViewById(R2.IdRes.dialog_captcha_ib_refresh);
        alertView = (TextView) view.findViewById(R2.IdRes.dialog_captcha_tv_alert);
        // INVISIBLE rather than GONE keeps the alert's space reserved, so the layout does not
        // shift when a message appears.
        alertView.setVisibility(INVISIBLE);
        hiddenEditText = (EditText) view.findViewById(R2.IdRes.dialog_captcha_et_hide);
        inputViews[0] = (TextView) view.findViewById(R2.IdRes.dialog_captcha_tv_input_1);
        inputViews[1] = (TextView) view.findViewById(R2.IdRes.dialog_captcha_tv_input_2);
        inputViews[2] = (TextView) view.findViewById(R2.IdRes.dialog_captcha_tv_input_3);
        inputViews[3] = (TextView) view.findViewById(R2.IdRes.dialog_captcha_tv_input_4);

        // 绑定监听器
        bindListeners();
    }

    /**
     * This view is both the hidden field's text watcher and the click handler for the refresh
     * button and the four boxes; onClick tells them apart by view id.
     */
    private void bindListeners() {
        hiddenEditText.addTextChangedListener(this);
        refreshButton.setOnClickListener(this);
        for (TextView input : inputViews) {
            input.setOnClickListener(this);
        }
    }


    public void setImageView(Drawable drawable) {
        imageCaptcha.setImageDrawable(drawable);
    }

    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        imageCaptcha.setScaleType(scaleType);
    }

    public ImageView getImageCaptcha() {
        return imageCaptcha;
    }

    public EditText getEditHide() {
        return hiddenEditText;
    }

    /**
     * Setting empty text goes through the text watcher, so the boxes are blanked and the input
     * listener receives "" too.
     */
    public void clearInput() {
        hiddenEditText.setText("");
    }

    public CaptchaDialogView setInputListener(OnCaptchaInputListener inputListener) {
        this.inputListener = inputListener;
        return this;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * A null or empty message is ignored and leaves any alert already shown; clearAlert is the way
     * to hide it.
     */
    public void setAlert(String msg){
        if (!TextUtils.isEmpty(msg)) {
            alertView.setText(msg);
            alertView.setVisibility(VISIBLE);
        }
    }

    public void clearAlert() {
        alertView.setText("");
        alertView.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R2.IdRes.dialog_captcha_ib_refresh) {
            refreshCaptcha();
        } else if (v.getId() == R2.IdRes.dialog_captcha_tv_input_1
            || v.getId() == R2.IdRes.dialog_captcha_tv_input_2
            || v.getId() == R2.IdRes.dialog_captcha_tv_input_3
            || v.getId() == R2.IdRes.dialog_captcha_tv_input_4) {
            showKeyboard();
        }
    }

    /**
     * The listener is told first, then the typed code and alert are cleared, since a code typed
     * for the old image no longer applies.
     */
    private void refreshCaptcha() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
        clearInput();
        clearAlert();
    }

    private void showKeyboard() {
        SoftKeyboardUtil.showKeyboard(hiddenEditText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Rebuilds every box from the whole current text instead of the changed range: with "ab",
     * boxes 0 and 1 show a and b, and boxes 2 and 3 stay blank.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        clearInputViews();
        String str = s.toString();
        for (int i = 0; i < str.length(); i++) {
            inputViews[i].setText(String.valueOf(str.charAt(i)));
        }
        if (null != inputListener) {
            inputListener.onInputChanged(str);
        }
        // Fires only when exactly four characters are present, after the input listener has seen
        // the same string.
        if (str.length() == 4 && finishListener != null) {
            finishListener.onInputFinish(this, str);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void clearInputViews() {
        for (TextView input : inputViews) {
            input.setText("");
        }
    }

    public interface OnCaptchaInputListener {
        /**
         * 输入框的输入发生改变回调
         *
         * @param inputStr 输入框里面已经输入的字符串
         */
        void onInputChanged(String inputStr);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
