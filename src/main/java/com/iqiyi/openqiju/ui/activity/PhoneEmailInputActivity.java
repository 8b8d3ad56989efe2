/*
 * Lets the user type a single phone number or email address and hands it back to the caller as an
 * AttendeeInfo. The confirm button is enabled only while the field holds text. On confirm, the
 * trimmed text is tested first as a phone number, then as an email. A match is wrapped with kind 1
 * or 2, put in a Bundle under "attendee", and placed in the result intent as "inputMember" with
 * code PHONE_EMAIL_INPUT_RESULT_SUCCESS before the activity finishes. Text that matches neither
 * shows an error toast and keeps the screen open.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.AttendeeInfo;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

public class PhoneEmailInputActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Result codes for the caller. The back button finishes without calling setResult, so the
     * caller gets Activity's default RESULT_CANCELED, which is 0 like CANCEL.
     */
    public static final int PHONE_EMAIL_INPUT_RESULT_CANCEL = 0;
    public static final int PHONE_EMAIL_INPUT_RESULT_SUCCESS = 1;
    private EditText mEtInput;
    private Button mBtnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_email_input);

        initViews();
    }

    private void initViews() {
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        mEtInput = (EditText) findViewById(R.id.et_input);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);

        ivBack.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Length counts the untrimmed text, so input of only spaces enables the button.
                // handlerInputText then trims it to empty, and it fails both checks.
                if (charSequence.length() > 0) {
                    mBtnConfirm.setEnabled(true);
                } else {
                    mBtnConfirm.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        UIUtils.showSoftKeyboard(this, mEtInput);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                handlerInputText();
                break;
            case R.id.iv_back:
                UIUtils.hideSoftKeyboard(this);
                finish();
                break;
        }
    }

    private void handlerInputText(){
        String inputText = mEtInput.getText().toString().trim();

        AttendeeInfo attendee = null;
        // Phone is tested before email, so text that passes both checks becomes kind 1.
        if (TimeAndTextUtils.isPhoneNumber(inputText)) {
            attendee = new AttendeeInfo(inputText, 1);
        } else if (TimeAndTextUtils.isEmail(inputText)) {
            attendee = new AttendeeInfo(inputText, 2);
        } else {
            // Returns without setResult or finish, so the user stays on this screen to correct the
            // input.
            ToastManager.show(getResources().getString(R.string.qiju_meetings_input_phone_email_err), 0);
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("attendee", attendee);
        // The attendee is nested, not a direct extra: callers read getBundleExtra("inputMember")
        // and then getParcelable("attendee") from that bundle.
        intent.putExtra("inputMember", bundle);
        setResult(PHONE_EMAIL_INPUT_RESULT_SUCCESS, intent);
        finish();
    }
}
