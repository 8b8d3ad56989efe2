/*
 * Runs a two-stage screen that links a work email to the signed-in user. In the first stage the
 * user enters an email and a name; the send button is enabled only while both are non-empty. A
 * correctly formatted address goes to ContactApi.sendCorpEmailCode, and a successful send hides
 * those fields, shows the code field and confirm button, and starts a 60-second
 * ResendCountDownTimer that keeps the resend hint unclickable until it ends. Confirm passes email,
 * name and code to ContactApi.bindCorpEmail; on success the returned fields are merged into the
 * app-wide UserInfo, the signal channel logs in again, and a dialog closes the screen.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.SignalChannelManager;
import com.renvaza.api.RtcSignalChannel;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

public class CorpServiceActivity extends BaseActivity implements View.OnClickListener {

    private TextView mHintText;
    private TextView mHintText2;
    /**
     * Shows the countdown while the timer runs, then becomes a red clickable resend link; clicking
     * it sends a new code without leaving the code stage.
     */
    private TextView mHintText3;

    private EditText mEmailEdit;
    private EditText mNameEdit;
    private EditText mEmailcodeEdit;
    private Button mBtnSendEmail;
    private Button mBtnConfirm;

    private View mClearEmailLayout;
    private View mClearNameLayout;
    private View mClearCodeLayout;

    /**
     * Created once in onCreate and started again on every successful send or resend, so one
     * instance serves all countdowns.
     */
    private ResendCountDownTimer timer;

    /**
     * Passed through sendEmailCode to its success callback to pick what follows:
     * SHOW_SEND_EMAIL_UI switches from the email stage to the code stage, while
     * SHOW_RESEND_EMAIL_UI only restarts the countdown and stays in the code stage.
     */
    private static final int SHOW_SEND_EMAIL_UI = 1;
    private static final int SHOW_RESEND_EMAIL_UI = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corp_service);
        bindViews();
        // 60,000 ms in total with 1,000 ms ticks, so the resend hint counts down about once per
        // second before onFinish re-enables it.
        timer = new ResendCountDownTimer(60 * 1000, 1 * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void bindViews() {
        TextView back = (TextView) findViewById(R.id.tv_back);
        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView menu = (TextView) findViewById(R.id.tv_menu);

        mHintText = (TextView) findViewById(R.id.tv_hint);
        mHintText2 = (TextView) findViewById(R.id.tv_hint2);
        mHintText3 = (TextView) findViewById(R.id.tv_hint3);

        mEmailEdit = (EditText) findViewById(R.id.et_email);
        mNameEdit = (EditText) findViewById(R.id.et_name);
        mEmailcodeEdit = (EditText) findViewById(R.id.et_email_code);

        mBtnSendEmail = (Button) findViewById(R.id.btn_email_send);
        mBtnConfirm = (Button) findViewById(R.id.btn_email_confirm);

        mClearEmailLayout = findViewById(R.id.rl_clear_email);
        mClearNameLayout = findViewById(R.id.rl_clear_name);
        mClearCodeLayout = findViewById(R.id.rl_clear_email_code);

        back.setOnClickListener(this);

        title.setText(getResources().getString(R.string.qiju_hint_corp_title));
        menu.setVisibility(View.GONE);
        // Prefills the name only when the nickname is non-empty and differs from the user ID as
        // text; a nickname "12345" for user ID 12345 counts as no real name. setText also fires
        // mNameWatcher, which recomputes whether the send button is enabled.
        if (!TextUtils.isEmpty(QijuApp.getUserInfo().getNickname()) && !QijuApp.getUserInfo().getNickname().equals(String.valueOf(QijuApp.getUserInfo().getUserId()))) {
            mNameEdit.setText(QijuApp.getUserInfo().getNickname());
            mClearNameLayout.setVisibility(View.VISIBLE);
        }

        mHintText3.setOnClickListener(this);
        mBtnSendEmail.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mClearEmailLayout.setOnClickListener(this);
        mClearNameLayout.setOnClickListener(this);
        mClearCodeLayout.setOnClickListener(this);

        // The watchers are instance fields initialized during construction, so they already exist
        // here; they read the views only when the text changes.
        mEmailEdit.addTextChangedListener(mEmailWatcher);
        mNameEdit.addTextChangedListener(mNameWatcher);
        mEmailcodeEdit.addTextChangedListener(mCodeWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_email_confirm:
                bindEmail();
                break;
            case R.id.btn_email_send:
                sendEmailCode(SHOW_SEND_EMAIL_UI);
                break;
            // Each clear button empties its field and hides itself; the field's watcher then
            // updates the button states for the empty text.
            case R.id.rl_clear_email:
                mEmailEdit.setText("");
                mClearEmailLayout.setVisibility(View.GONE);
                break;
            case R.id.rl_clear_name:
                mNameEdit.setText("");
                mClearNameLayout.setVisibility(View.GONE);
                break;
            case R.id.rl_clear_email_code:
                mEmailcodeEdit.setText("");
                mClearCodeLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_back:
                // Hides the soft keyboard, then closes the screen without setting a result.
                UIUtils.hideSoftInput(this);
                finish();
                break;
            case R.id.tv_hint3:
                sendEmailCode(SHOW_RESEND_EMAIL_UI);
                break;
            default:
                break;
        }
    }

    private void sendEmailCode(final int type) {
        new QijuApp();
        UserInfo user = QijuApp.getUserInfo();
        String email = mEmailEdit.getText().toString();
        // 检测用户输入的邮箱地址是否是合法的邮箱
        if (!TimeAndTextUtils.isEmail(email)) {
            ToastManager.show(getString(R.string.qiju_hint_corp_invalid_email), Toast.LENGTH_SHORT);
            // An invalid address stops here, before any progress dialog or request exists, so
            // there is nothing to dismiss.
            return;
        }

        // Held final so the success and error callbacks can reach it; every callback path
        // dismisses it first.
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(this, null, getResources()
                .getString(R.string.qiju_hint_loading), false);

        ContactApi.sendCorpEmailCode(this, user.getUserId(), user.getAuthCookie(), email, new UIUtils.UIResponseCallback2() {

            @Override
            public void uiCallback(Context context, Object result) {
                // The result is cast to Boolean but its value is not read, so any success callback
                // advances the UI.
                handleSendCodeResult(context, (Boolean) result);
            }

            public void handleSendCodeResult(Context context, Boolean bSendOK) {
                progressDialog.dismiss();
                // type is captured from the enclosing call: a first send moves to the code stage,
                // and a resend only restarts the countdown.
                if (type == SHOW_SEND_EMAIL_UI) {
                    displayEmailcodeUI();
                } else if (type == SHOW_RESEND_EMAIL_UI) {
                    displayResendEmailcodeUI();
                }
            }

            @Override
            public void uiCallbackError(Context context, String errCode, String errMsg) {
                progressDialog.dismiss();
                // Specific error codes map to their own hint strings (too-frequent requests,
                // nonexistent email, network failure); any other code falls back to a generic
                // try-later message.
                if ("209".equalsIgnoreCase(errCode)) {
                    ToastManager.show(getString(R.string.qiju_hint_vcode_too_frequent), Toast.LENGTH_SHORT);
                } else if ("222".equals(errCode)) {
                    ToastManager.show(getString(R.string.qiju_hint_corp_nonexist_email), Toast.LENGTH_SHORT);
                } else if ("NETWORK001".equals(errCode)) {
                    ToastManager.show(getString(R.string.qiju_hint_network_error), Toast.LENGTH_SHORT);
                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
                UIUtils.showSoftInput(context, mEmailcodeEdit);
            }
        });
    }

    private void bindEmail() {
        new QijuApp();
        // Inputs are sent as they stand. The confirm button is enabled by mCodeWatcher only when
        // the code is non-empty, and the hidden email and name fields still hold their first-stage
        // values.
        UserInfo user = QijuApp.getUserInfo();
        String email = mEmailEdit.getText().toString();
        String name = mNameEdit.getText().toString();
        String code = mEmailcodeEdit.getText().toString();

        final BaseProgressDialog progressDialog = BaseProgressDialog.show(this, null, getResources()
                .getString(R.string.qiju_hint_loading), false);

        ContactApi.bindCorpEmail(this, user.getUserId(), user.getAuthCookie(), email, name, code, new UIUtils.UIResponseCallback2() {

            @Override
            public void uiCallback(Context context, Object result) {
                handleBindResult(context, (UserInfo) result);
            }

            // Only email, its state, name and corp name are copied into the stored user, so other local
            // fields keep their values. The signal channel is then reconnected before the success
            // dialog closes the screen.
            public void handleBindResult(Context context, UserInfo user) {
                progressDialog.dismiss();
                UserInfo userInfo = QijuApp.getUserInfo();
                userInfo.setEmail(user.getEmail());
                userInfo.setMailState(user.getMailState());
                userInfo.setNickname(user.getNickname());
                userInfo.setOrgName(user.getOrgName());
                // The same stored object is changed in place and then set back through
                // QijuApp.setUserInfo.
                QijuApp.setUserInfo(userInfo);

                RtcSignalChannel mgr = SignalChannelManager.createSignalChannel(QijuApp.getContext());
                mgr.relogin();

                displayBindSuccessDialog();
            }

            @Override
            public void uiCallbackError(Context context, String errCode, String errMsg) {
                progressDialog.dismiss();
                // Error code 208 clears the code field and shows the error hint in it; network
                // failures and every other code get toasts instead. Email and name keep the values
                // the user entered.
                if ("208".equalsIgnoreCase(errCode)) {
                    displayEmailcodeErr();
                } else if ("NETWORK001".equals(errCode)) {
                    ToastManager.show(getString(R.string.qiju_hint_network_error), Toast.LENGTH_SHORT);
                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }

                UIUtils.showSoftInput(context, mEmailcodeEdit);
            }

        });
    }

    /**
     * Switches from the email stage to the code stage: the email, name and send controls and their
     * clear buttons are hidden, and the code field, confirm button and both extra hints appear.
     */
    private void displayEmailcodeUI() {
        mEmailEdit.setVisibility(View.GONE);
        mNameEdit.setVisibility(View.GONE);
        mBtnSendEmail.setVisibility(View.GONE);

        mClearEmailLayout.setVisibility(View.GONE);
        mClearNameLayout.setVisibility(View.GONE);

        mEmailcodeEdit.setVisibility(View.VISIBLE);
        mBtnConfirm.setVisibility(View.VISIBLE);

        // The hidden email field still holds the address, which is formatted into the description
        // so the user sees where the code was sent.
        mHintText.setText(String.format(getResources().getString(R.string.qiju_hint_corp_desc2), mEmailEdit.getText().toString()));
        mHintText2.setVisibility(View.VISIBLE);
        mHintText3.setVisibility(View.VISIBLE);
        // Stays unclickable until ResendCountDownTimer.onFinish enables it, which blocks resends
        // during the 60-second wait.
        mHintText3.setClickable(false);

        UIUtils.showSoftInput(this, mEmailcodeEdit);

        timer.start();
    }

    private void displayResendEmailcodeUI() {
        // Only color and clickability change here; the countdown text replaces the red resend text
        // on the timer's next tick.
        mHintText3.setTextColor(getResources().getColor(R.color.qiju_text_corp_grey2));
        mHintText3.setClickable(false);

        UIUtils.showSoftInput(this, mEmailcodeEdit);

        timer.start();
    }

    private void displayEmailcodeErr() {
        // Clearing first matters: setText fires mCodeWatcher, which restores the normal hint on
        // empty text, so the error hint has to be set afterwards or it would be overwritten. If
        // the user types and then deletes back to empty, the same watcher restores the normal
        // hint.
        mEmailcodeEdit.setText("");
        mEmailcodeEdit.setHint(getResources().getString(R.string.qiju_hint_corp_code_err));
        mEmailcodeEdit.setHintTextColor(getResources().getColor(R.color.qiju_hint_corp_item_err));
    }

    private void displayBindSuccessDialog() {
        // The dialog cannot be cancelled, so the only way out is its confirm button, which cancels
        // the dialog and finishes the activity.
        new ConfirmDialog.ConfirmDialogBuilder(this).setTitle(getResources().getString(R.string.qiju_dialog_corp_bind_title))
                .setMessage(getResources().getString(R.string.qiju_dialog_corp_bind_desc)).setCancelable(false)
                .setItems(new String[]{getString(R.string.qiju_hint_confirm)}, new DialogInterface.OnClickListener[]{
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                CorpServiceActivity.this.finish();
                            }
                        }
                }).create().show();
    }

    private TextWatcher mEmailWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The email and name watchers apply the same rule, so the send button reflects both
            // fields whichever one changed; for example, a filled email with an empty name keeps
            // it disabled.
            mBtnSendEmail.setEnabled(!TextUtils.isEmpty(mEmailEdit.getText().toString())
                    && !TextUtils.isEmpty(mNameEdit.getText().toString()));

            mClearEmailLayout.setVisibility(TextUtils.isEmpty(mEmailEdit.getText().toString()) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mBtnSendEmail.setEnabled(!TextUtils.isEmpty(mEmailEdit.getText().toString())
                    && !TextUtils.isEmpty(mNameEdit.getText().toString()));

            mClearNameLayout.setVisibility(TextUtils.isEmpty(mNameEdit.getText().toString()) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mCodeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Restores the normal hint and color whenever the field is empty, undoing the error
            // state set by displayEmailcodeErr.
            if (TextUtils.isEmpty(mEmailcodeEdit.getText().toString())) {
                mEmailcodeEdit.setHint(getResources().getString(R.string.qiju_hint_corp_code));
                mEmailcodeEdit.setHintTextColor(getResources().getColor(R.color.qiju_hint_corp_item));
            }

            mBtnConfirm.setEnabled(!TextUtils.isEmpty(mEmailcodeEdit.getText().toString()));

            mClearCodeLayout.setVisibility(TextUtils.isEmpty(mEmailcodeEdit.getText().toString()) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * An inner, non-static class so its callbacks can update mHintText3 and read resources of the
     * owning activity.
     */
    class ResendCountDownTimer extends CountDownTimer {

        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Turns the hint into the red resend link and makes it clickable, so the next click
            // goes to sendEmailCode with SHOW_RESEND_EMAIL_UI.
            String text = getResources().getString(R.string.qiju_hint_corp_desc5);
            mHintText3.setText(text);
            mHintText3.setTextColor(getResources().getColor(R.color.qiju_text_corp_red));
            mHintText3.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds through integer division; 45,300 ms left shows 45.
            mHintText3.setText(String.format(getResources().getString(R.string.qiju_hint_corp_desc4), millisUntilFinished / 1000));
        }
    }
}
