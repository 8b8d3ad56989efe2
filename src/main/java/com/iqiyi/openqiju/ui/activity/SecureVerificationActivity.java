/*
 * Runs a two-step identity check for the signed-in user: first a screen with a send button shows
 * the user's area code and phone number, then, once the SMS request succeeds, an entry field for
 * the code replaces it. The visibility of the code field is the only state that tells which step
 * is showing, and onBackPressed reads it. A ResendTimer counts down 30 seconds before the resend
 * text can be tapped again. When the trimmed entry reaches four characters, the code is checked
 * with the server; on success the code is handed to ResetPasswordActivity and this screen closes.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;

/**
 * 安全身份验证
 */
public class SecureVerificationActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEtAuthcode;
    private TextView mTvResendTimer;
    private TextView mTvPhone;
    private TextView mTvPhoneSent;
    private TextView mTvAuthSent;
    private TextView mTvHintSecureVerification;
    private TextView mTvErr;
    private TextView mTvBack;
    private TextView mTvTitle;
    private TextView mTvNotReceived;
    private ImageView mIvSecureIcon;
    private Button mBtnGetSmsCode;
    /**
     * Created once in onCreate and restarted on each successful send; cancelled in onDestroy so
     * its callbacks stop touching views after the activity is gone.
     */
    private ResendTimer mTimer;

    private TextWatcher mTextWatcherAuthcode = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resetErr();
            // Every edit hides the error first, including the clearing done by showAuthcodeView.
            // Only an exact trimmed length of 4 starts a check, so a fifth character does nothing,
            // and deleting back to four characters sends the same request again.
            if (mEtAuthcode.getText().toString().trim().length() == 4) {
                // 检验验证码
                verifyAuthCode(mEtAuthcode.getText().toString().trim());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_verification);
        // 30 * 1000 ms in total with a 1000 ms tick, so onTick shows whole seconds left and
        // onFinish re-enables resend after 30 s.
        mTimer = new ResendTimer(30 * 1000, 1000);
        initView();
    }

    private void initView() {
        mTvBack = (TextView) findViewById(R.id.tv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvPhone = (TextView) findViewById(R.id.tv_phone);
        mTvAuthSent = (TextView) findViewById(R.id.tv_phonenum_hint);
        mTvPhoneSent = (TextView) findViewById(R.id.tv_phonenum_hint_number);
        mTvHintSecureVerification = (TextView) findViewById(R.id.tv_hint_secure_verification);
        mTvErr = (TextView) findViewById(R.id.tv_authcode_err);
        mTvNotReceived = (TextView) findViewById(R.id.tv_authcode_none_hint1);
        mTvResendTimer = (TextView) findViewById(R.id.tv_authcode_none_timer);
        mEtAuthcode = (EditText) findViewById(R.id.et_authcode);
        mIvSecureIcon = (ImageView) findViewById(R.id.iv_secure_icon);
        mBtnGetSmsCode = (Button) findViewById(R.id.btn_get_sms_code);

        mTvTitle.setText(getString(R.string.qiju_hint_title_secure_verification));
        // Built as "+", the area, a space, then the number; e.g. area 86 and phone 123 give "+86
        // 123". The same string goes to the first-step label and to the sent-to label.
        String phoneNum = "+" + QijuApp.getUserInfo().getArea() + " " + QijuApp.getUserInfo().getPhone();
        mTvPhone.setText(phoneNum);
        mTvPhoneSent.setText(phoneNum);

        mTvBack.setOnClickListener(this);
        mBtnGetSmsCode.setOnClickListener(this);
        mTvResendTimer.setOnClickListener(this);
        // The watcher is attached only after mEtAuthcode is found, because its callback reads that
        // field.
        mEtAuthcode.addTextChangedListener(mTextWatcherAuthcode);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_sms_code:
                // 发送验证码
                getSmsCode();
                break;
            case R.id.tv_back:
                this.finish();
                break;
            // This case only fires if a click listener is set on the timer view; initView sets one
            // on it as well as on the back text and the send button.
            case R.id.tv_authcode_none_timer:
                // 重新发送验证码
                getSmsCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The code field is visible only on the second step, so back there returns to the send
        // screen instead of closing; the timer is not cancelled here and keeps counting.
        if (mEtAuthcode.getVisibility() == View.VISIBLE) {
            showGetSmsCodeView();
        } else {
            this.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void getSmsCode() {
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(this, null, getResources().getString(R.string.qiju_hint_loading), false);
        ContactApi.sendSmsCode(this, QijuApp.getUserInfo().getArea(), QijuApp.getUserInfo().getPhone(), "3.8.2", "",
                new UIUtils.UIResponseCallback2<Boolean>() {
                    // The Boolean result is not read: any success callback moves to the code step,
                    // disables the resend text and starts the countdown. A disabled view gets no
                    // clicks, so resend stays blocked until onFinish enables it.
                    public void uiCallback(Context ctx, Boolean sendSmsCodeSucess) {
                        progressDialog.dismiss();
                        showAuthcodeView();
                        mTvResendTimer.setEnabled(false);
                        mTimer.start();
                    }

                    public void uiCallbackError(Context ctx, String errorCode, String errorMessage) {
                        progressDialog.dismiss();
                        // 209 is shown inline in the error label as a too-frequent request, 300 is
                        // ignored without feedback, and any other code gives a generic toast.
                        // Calling equalsIgnoreCase on the literal keeps a null errorCode from
                        // throwing.
                        if ("209".equalsIgnoreCase(errorCode)) {
                            displayErr(R.string.qiju_hint_frequent_authcode);
                        } else if ("300".equalsIgnoreCase(errorCode)) {
                            // 300 不提示
                        } else {
                            ToastManager.show(getString(R.string.qiju_hint_error_try_later), 0);
                        }
                    }
                });
    }

    private void showAuthcodeView() {
        mTvHintSecureVerification.setVisibility(View.GONE);
        mIvSecureIcon.setVisibility(View.GONE);
        mBtnGetSmsCode.setVisibility(View.GONE);
        mTvPhone.setVisibility(View.GONE);

        mTvAuthSent.setVisibility(View.VISIBLE);
        mTvPhoneSent.setVisibility(View.VISIBLE);
        mTvNotReceived.setVisibility(View.VISIBLE);
        mTvResendTimer.setVisibility(View.VISIBLE);
        mTvErr.setVisibility(View.VISIBLE);
        mEtAuthcode.setVisibility(View.VISIBLE);
        // Clearing the field fires the watcher with length 0, which only resets the error, so a
        // code left from an earlier attempt is not re-sent.
        mEtAuthcode.setText("");
        mEtAuthcode.requestFocus();
        mEtAuthcode.setFocusable(true);
        mEtAuthcode.setFocusableInTouchMode(true);
        UIUtils.showKeyboard(this, mEtAuthcode);
    }

    /**
     * 显示获取短信验证码界面
     */
    private void showGetSmsCodeView() {
        mTvHintSecureVerification.setVisibility(View.VISIBLE);
        mIvSecureIcon.setVisibility(View.VISIBLE);
        mBtnGetSmsCode.setVisibility(View.VISIBLE);

        mTvAuthSent.setVisibility(View.GONE);
        mTvPhoneSent.setVisibility(View.GONE);
        mTvNotReceived.setVisibility(View.GONE);
        mTvResendTimer.setVisibility(View.GONE);
        mTvErr.setVisibility(View.GONE);
        mEtAuthcode.setVisibility(View.GONE);
        UIUtils.hideKeyboard(this);
    }

    /**
     * The same label serves both send errors and verify errors; resetErr hides it again on the
     * next edit of the code field.
     */
    private void displayErr(int nResId) {
        mTvErr.setVisibility(View.VISIBLE);
        mTvErr.setText(getResources().getString(nResId));
    }

    private void resetErr() {
        mTvErr.setVisibility(View.GONE);
        mTvErr.setText("");
    }

    private void verifyAuthCode(final String authCode) {

        final BaseProgressDialog progressDialog = BaseProgressDialog.show(this, null, getResources().getString(R.string.qiju_hint_loading), false);
        ContactApi.verifySmsCode(this, QijuApp.getUserInfo().getPhone(), QijuApp.getUserInfo().getArea(), authCode,
                new UIUtils.UIResponseCallback2<Void>() {
                    @Override
                    public void uiCallback(android.content.Context rootObject, Void data) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // The verified code travels to ResetPasswordActivity under "smsCode", with
                        // "resetPassword" set to 602 and "showSkip" false. finish then removes
                        // this screen, so back does not return to it.
                        Intent intent = new Intent(SecureVerificationActivity.this, ResetPasswordActivity.class);
                        intent.putExtra("resetPassword", 602);
                        intent.putExtra("showSkip", false);
                        intent.putExtra("smsCode", authCode);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void uiCallbackError(Context rootObject, String errorCode, String errorMessage) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // The keyboard is reopened so the user can correct the code; 208 marks a
                        // wrong code and is shown inline, while anything else toasts. The field
                        // keeps its text, so another edit is needed before a new check runs.
                        UIUtils.showKeyboard(SecureVerificationActivity.this, mEtAuthcode);
                        if (errorCode.equals("208")) {// 验证码错误
                            displayErr(R.string.qiju_hint_invalid_authcode);
                        } else {
                            ToastManager.show(getString(R.string.qiju_hint_error_try_later), 0);
                        }

                    }
                });
    }

    /**
     * Non-static inner timer so it can reach the activity's resources and mTvResendTimer; each
     * tick rewrites the countdown label, and finish restores the tappable resend text in the same
     * green.
     */
    class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            String strResendHint = getResources().getString(R.string.qiju_hint_resend);
            mTvResendTimer.setText(strResendHint);
            mTvResendTimer.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
            mTvResendTimer.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String strResendTimer = getResources().getString(R.string.qiju_hint_resend_timer);
            // The position of "%ds" is taken from the unformatted template, which must contain it.
            // Formatting puts the seconds left in its place: e.g. 25400 ms gives 25, so "%ds"
            // becomes "25s". Searching for 's' from the same start finds the end, so the green
            // span covers exactly "25s" whatever the digit count.
            int nStart = strResendTimer.indexOf("%ds");
            strResendTimer = String.format(strResendTimer, millisUntilFinished / 1000);
            int nEnd = strResendTimer.indexOf('s', nStart) + 1;
            SpannableString ssResendTimer = new SpannableString(strResendTimer);
            ssResendTimer.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.qiju_color_3aca77)), nStart, nEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvResendTimer.setText(ssResendTimer);
        }

    }
}
