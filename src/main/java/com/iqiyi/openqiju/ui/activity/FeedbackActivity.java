/*
 * Screen where the user types free-text feedback and sends it together with the signed-in user's
 * id and auth cookie. onCreate binds the views, starts the character counter at zero, attaches the
 * text watcher and opens the keyboard. The watcher then keeps the counter and the send button's
 * enabled state in step with the text. Tapping send passes the text to ContactApi.sendFeedback,
 * whose UI callback either thanks the user and closes the screen or shows an error toast and
 * leaves the screen open.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
    private EditText mFeedback;
    private TextView mFeedbackLength;
    private Button   mSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        TextView tv_menu = (TextView)findViewById(R.id.tv_menu);
        TextView tv_back = (TextView)findViewById(R.id.tv_back);
        TextView tv_title = (TextView)findViewById(R.id.tv_title);

        mFeedback = (EditText)findViewById(R.id.et_feedback);
        mFeedbackLength = (TextView)findViewById(R.id.tv_feedback_length);
        mSend = (Button)findViewById(R.id.btn_feekback_send);

        tv_title.setText(getString(R.string.qiju_hint_settings_feedback));
        tv_menu.setVisibility(View.GONE);

        // The counter's format string takes one integer, the text length; it is filled with 0 here
        // because the watcher updates it only when the text changes.
        mFeedbackLength.setText(String.format(getResources().getString(R.string.qiju_text_feedback_length), 0));

        mFeedback.addTextChangedListener(mTextWatcher);

        tv_back.setOnClickListener(this);
        mSend.setOnClickListener(this);

        UIUtils.showKeyboard(this, mFeedback);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only the send button and the back label are handled; the back path hides the keyboard
        // before closing the screen.
        switch (v.getId()) {
            case R.id.btn_feekback_send:
                feedBack();
                break;
            case R.id.tv_back:
                UIUtils.hideKeyboard(this);
                finish();
                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mFeedbackLength.setText(String.format(getResources().getString(R.string.qiju_text_feedback_length), s.length()));
            // Deleting the last character disables send again; typing "ok" sets the counter to 2
            // and enables the button.
            mSend.setEnabled(s.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void feedBack() {
        String content = mFeedback.getText().toString();

        // Expects QijuApp to hold a signed-in user, since its id and auth cookie are read directly
        // and sent with the text.
        UserInfo userInfo = QijuApp.getUserInfo();
        ContactApi.sendFeedback(FeedbackActivity.this, content,
                                userInfo.getUserId(), userInfo.getAuthCookie(),
                                new UIUtils.UIResponseCallback2(){
                                    @Override
                                    public void uiCallback(Context context, Object o) {
                                        // The success payload is cast to Boolean, so a payload of
                                        // any other type would throw ClassCastException here.
                                        onFeedbackSent(context, (Boolean)o);
                                    }

                                    // Shows the thank-you toast, hides the keyboard and closes the
                                    // screen whatever the Boolean holds; result itself is not
                                    // read.
                                    public void onFeedbackSent(Context context, Boolean result) {
                                        ToastManager.show(getString(R.string.qiju_hint_thank_feedback), Toast.LENGTH_SHORT);
                                        UIUtils.hideKeyboard(FeedbackActivity.this);
                                        finish();
                                    }

                                    @Override
                                    public void uiCallbackError(Context context, String errorCode, String error) {
                                        // The error code NETWORK001 selects the network error
                                        // message and every other code gets the generic try-later
                                        // message; in both cases the screen stays open with the
                                        // typed text, so the user can send again.
                                        if ("NETWORK001".equals(errorCode)) {
                                            // 发送失败
                                            ToastManager.show(
                                                    getString(R.string.qiju_hint_network_error),
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            ToastManager.show(
                                                    getString(R.string.qiju_hint_error_try_later),
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
    }

    @Override
    protected List<String> getCancelledRequestTag() {
        // Builds a new single-entry list holding the tag "feedBack" on each call and hands it to
        // BaseActivity.
        List tags = new ArrayList<String>();
        tags.add("feedBack");

        return tags;
    }

}
