/*
 * Runs a phone-number-and-password login screen. As the user types, the phone field is re-spaced
 * to suit the area code picked in the spinner. The login button checks the input, tells the UI
 * listener that login has started, and sends the request behind a loading dialog that a ten-second
 * timer hides if no answer comes first. On success the result listener gets the login and user
 * info and the screen closes. On error code P00107 a captcha dialog opens, and its button resends
 * the phone, area code and password that login() saved in fields, together with the typed captcha.
 */
package com.iqiyi.loginui.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.iqiyi.loginui.R;
import com.iqiyi.loginui.bean.LoginInfo;
import com.iqiyi.loginui.bean.LoginRequest;
import com.iqiyi.loginui.bean.UserInfo;
import com.iqiyi.loginui.api.LoginApi;
import com.iqiyi.loginui.callback.LoginCallbackHolder;
import com.iqiyi.passportsdk.model.ApiResponse;
import com.iqiyi.loginui.util.BitmapUtil;
import com.iqiyi.loginui.util.InputFocusUtil;
import com.iqiyi.loginui.util.StringUtil;
import com.iqiyi.loginui.ui.base.BaseActivity;
import com.iqiyi.loginui.ui.dialog.BaseProgressDialog;
import com.iqiyi.loginui.ui.dialog.ConfirmDialog;
import com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so the back icon, agreement text and login button all go through
 * onClick.
 */
public class LoginWithPhoneAndPasswordActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvTitle;
    private EditText mEtPhone;
    private TextView mTvError;
    private TextView mTvAgreement;
    private Button mBtnLogin;
    private String mTitle;
    private EditText mEtPassword;
    /**
     * Shared with LoginTimer, whose onFinish dismisses it. Each loginInternal call replaces it
     * with a new dialog.
     */
    BaseProgressDialog mProgressDialog;
    /**
     * Phone, password and area code are stored by login() so the captcha dialog's button can
     * resend them unchanged.
     */
    private String mPhoneNum;
    private String mPassword;
    private LoginTimer mTimer;
    private Spinner mSpinner;
    private String mAreaCode;
    /**
     * Stored without the plus sign: the spinner shows each code with a leading "+", and
     * substring(1) strips it off again before the code is compared or sent.
     */
    private static final String AREA_CODE_CHINA = "86";
    private static final String AREA_CODE_TAIWAN = "886";
    private static final String AREA_CODE_USA = "1";
    /**
     * Last captcha text reported by the captcha view's input listener. It is read when the
     * dialog's button resends the login.
     */
    private String mVcode;

    private TextWatcher mTextWatcherPhone = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty text enables the button, even spaces alone. login() then reports an
            // empty phone, because trimming and removeAllSpace leave nothing.
            mBtnLogin.setEnabled(!TextUtils.isEmpty(mEtPhone.getText().toString()));
            // setText inside formatInputPhoneNumber re-enters this watcher. The second pass
            // produces an equal string, so it stops there.
            formatInputPhoneNumber(s, start, before);
            resetErr();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getData();
        initView();
        // Runs 10 s with 1 s ticks, but onTick is empty, so only onFinish matters. Each
        // loginInternal call starts it.
        mTimer = new LoginTimer(10 * 1000, 1000);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_password_login;
    }

    private void getData() {
        mTitle = getIntent().getStringExtra("title");
    }

    private void initView() {
        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mEtPhone = findViewById(R.id.et_phonenum);
        mTvError = findViewById(R.id.tv_err);
        mEtPassword = findViewById(R.id.et_password);
        mTvAgreement = findViewById(R.id.tv_agree_by_login);
        mBtnLogin = findViewById(R.id.btn_login);
        mIvBack.setOnClickListener(this);
        mTvAgreement.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mEtPhone.addTextChangedListener(mTextWatcherPhone);
        mTvTitle.setText(mTitle);
        initSpinner();
    }

    private void initSpinner() {
        mSpinner = findViewById(R.id.sp_area_code);
        List<String> areaCodes = new ArrayList<>();
        areaCodes.add("+" + AREA_CODE_CHINA);
        areaCodes.add("+" + AREA_CODE_TAIWAN);
        areaCodes.add("+" + AREA_CODE_USA);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.item_spinner, areaCodes);
        dataAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mSpinner.setAdapter(dataAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking an area code strips every space and sets the text again, so the watcher
                // re-spaces the number for the new code. The cursor then goes to the end.
                String phone = mEtPhone.getText().toString();
                mEtPhone.setText(removeAllSpace(phone));
                mEtPhone.setSelection(mEtPhone.getText().length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Returns "" for null or empty input; otherwise returns the string with every ' ' removed.
     * Other whitespace stays.
     */
    private String removeAllSpace(String phone) {
        String result = "";
        if (!TextUtils.isEmpty(phone)) {
            result = phone.replace(" ", "");
        }
        return result;
    }

    private void resetErr() {
        mTvError.setText("");
    }

    /**
     * Rebuilds the text with spaces at the positions for the selected code, giving 3-4-4 for 86
     * and 3-3-4 for 1. Example for 86 with "13812345678": the 4th digit turns "138" into "138 1",
     * the 9th adds a second space, and the result is "138 1234 5678". For 1, "4155551234" becomes
     * "415 555 1234".
     */
    private void formatInputPhoneNumber(CharSequence s, int start, int before) {
        if (s == null || s.length() == 0) {
            return;
        }
        // Drops the leading "+" of the selected entry, so "+86" becomes "86".
        String areaCode = mSpinner.getSelectedItem().toString().substring(1);
        // With these defaults, other codes such as 886 get no inserted spaces: index -1 is never
        // reached and 100 is past any normal number, so existing spaces are only stripped.
        int secondSpacePosition = 100;
        int firstSpacePosition = -1;
        if (areaCode.equals(AREA_CODE_CHINA)) {
            firstSpacePosition = 3;
            secondSpacePosition = 8;
        } else if (areaCode.equals(AREA_CODE_USA)) {
            firstSpacePosition = 3;
            secondSpacePosition = 7;
        }
        StringBuilder formatedString = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // At a space index the character is kept even if it is a space, so text that is
            // already formatted passes through unchanged. A digit there gets a space inserted
            // before it.
            if (i == firstSpacePosition || i == secondSpacePosition) {
                formatedString.append(s.charAt(i));
                if (formatedString.length() == firstSpacePosition + 1
                        || formatedString.length() == secondSpacePosition + 1) {
                    if (formatedString.charAt(formatedString.length() - 1) != ' ') {
                        formatedString.insert(formatedString.length() - 1, ' ');
                    }
                }
                continue;
            }
            // Elsewhere spaces are dropped. A digit whose length reaches a space index plus one
            // gets a space inserted in front of it.
            if (s.charAt(i) != ' ') {
                formatedString.append(s.charAt(i));
                if (formatedString.length() == firstSpacePosition + 1
                        || formatedString.length() == secondSpacePosition + 1) {
                    if (formatedString.charAt(formatedString.length() - 1) != ' ') {
                        formatedString.insert(formatedString.length() - 1, ' ');
                    }
                }
            }
        }
        // Rewrites only when the result differs, which ends the loop that setText would otherwise
        // start through the watcher.
        if (!formatedString.toString().equals(s.toString())) {
            // The cursor goes after the edited character. If a space now sits at start, an insert
            // skips past it and a delete steps back over it; a one-character delete elsewhere
            // moves back one. Example: typing the 4th digit after "138" gives start 3, and "138 1"
            // has a space at 3, so the cursor lands at 5.
            int curPos = start + 1;
            if (start < formatedString.length() && formatedString.charAt(start) == ' ') {
                if (before == 0) {
                    curPos++;
                } else {
                    curPos--;
                }
            } else if (before == 1) {
                curPos--;
            }
            mEtPhone.setText(formatedString.toString());
            // Clamped to the new length so the selection never passes the end of the text.
            mEtPhone.setSelection(Math.min(curPos, formatedString.length()));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        } else if (view.getId() == R.id.tv_agree_by_login) {
            // The UI listener is optional. With none registered, tapping the agreement does
            // nothing.
            if (LoginCallbackHolder.getLoginUiListener() != null) {
                LoginCallbackHolder.getLoginUiListener().onAgreementClick();
            }
        } else if (view.getId() == R.id.btn_login) {
            login();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the timeout while the screen is not visible. Nothing here cancels the login
        // request itself.
        if(mTimer!=null){
            mTimer.cancel();
        }
    }

    private void login() {
        // The field holds display spaces, which are removed before validation and sending.
        mPhoneNum = removeAllSpace(mEtPhone.getText().toString().trim());
        mPassword = mEtPassword.getText().toString().trim();
        if (TextUtils.isEmpty(mPhoneNum)) {
            mTvError.setText(getString(R.string.err_phone_null));
            return;
        }
        if (TextUtils.isEmpty(mPassword)) {
            mTvError.setText(getString(R.string.err_password_null));
            return;
        }
        if (mPhoneNum.matches("[^0-9\\s+]")) {
            mTvError.setText(getString(R.string.err_phone_not_phone));
            return;
        }
        // Read at submit time, so the code sent is the one selected now. The captcha retry reuses
        // this saved value.
        mAreaCode = mSpinner.getSelectedItem().toString().substring(1);
        if (LoginCallbackHolder.getLoginUiListener() != null) {
            // The start event carries the phone and area code, with empty strings for
            // LoginRequest's other two arguments.
            LoginCallbackHolder.getLoginUiListener().onLoginStart(new LoginRequest(mPhoneNum, mAreaCode, "", ""));
        }
        // The first attempt sends an empty captcha. The captcha dialog calls loginInternal again
        // with the typed one.
        loginInternal(mPhoneNum, mAreaCode, mPassword, "");
    }

    /**
     * Each call shows a new loading dialog and restarts the timer before sending. Both callbacks
     * dismiss the dialog and cancel the timer before acting.
     */
    private void loginInternal(String phone, String zipc, String pwd, final String vcode) {
        mProgressDialog = BaseProgressDialog.show(this, null,
                getResources().getString(R.string.hint_loading), false);
        mTimer.start();
        LoginApi.loginByPhone(this, phone, zipc, pwd, vcode, new InputFocusUtil.TwoStepCallback<Pair<LoginInfo, UserInfo>>() {
            @Override
            public void onSuccess(Context context, Pair<LoginInfo, UserInfo> pair) {
                //登录成功
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mTimer.cancel();
                InputFocusUtil.hideKeyboard(LoginWithPhoneAndPasswordActivity.this);
                if (LoginCallbackHolder.getLoginResultListener() != null) {
                    // The result listener runs before finish(), so it is called while the activity
                    // is still open.
                    LoginCallbackHolder.getLoginResultListener().onLoginSuccess(pair.first, pair.second);
                }
                finish();
            }

            @Override
            public void onFailure(Context context, String errCode, String msg) {
                //登录失败
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mTimer.cancel();
                // P00107 opens the captcha dialog, NETWORK001 maps to a local message, and any
                // other code shows the server message through StringUtil.emptyIfNull.
                if (errCode.equals("P00107")) {
                    showVcodeDialog(msg);
                } else if (errCode.equals("NETWORK001")) {
                    mTvError.setText(getString(R.string.err_network_error));
                } else {
                    mTvError.setText(StringUtil.emptyIfNull(msg));
                }

            }
        });
    }

    /**
     * Builds a captcha view showing msg, loads its first image, and shows a confirm dialog whose
     * one button retries the login with the captcha.
     */
    private void showVcodeDialog(String msg) {
        final CaptchaDialogView captchaView = new CaptchaDialogView(this);
        captchaView.setAlert(msg);
        captchaView.setInputListener(new CaptchaDialogView.OnCaptchaInputListener() {
            @Override
            public void onInputChanged(String vcode) {
                // Keeps the latest text so the dialog button can send it.
                mVcode = vcode;
            }
        });
        captchaView.setOnRefreshListener(new CaptchaDialogView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh fetches a new image sized to the captcha ImageView and clears the alert
                // once it loads. Load errors are ignored.
                requestVcode(captchaView.getImageCaptcha().getWidth(),
                        captchaView.getImageCaptcha().getHeight(),
                        new InputFocusUtil.ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(Drawable drawable) {
                                captchaView.setImageView(drawable);
                                captchaView.clearAlert();
                            }

                            @Override
                            public void onLoadError(String err) {
                            }
                        });
            }
        });

        // First image load. Unlike a refresh, it leaves the alert text from msg visible.
        requestVcode(captchaView.getImageCaptcha().getWidth(),
                captchaView.getImageCaptcha().getHeight(),
                new InputFocusUtil.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(Drawable drawable) {
                        captchaView.setImageView(drawable);
                    }

                    @Override
                    public void onLoadError(String err) {
                    }
                });

        // The single button hides the keyboard, resends with the saved phone, area code, password
        // and mVcode, and then cancels the dialog.
        new ConfirmDialog
                .Builder(this).setCustomView(captchaView)
                .setTitle(getString(R.string.need_vcode_err))
                .setShowCloseButton(true)
                .setCancelable(false)
                .setSingleButton(getResources().getString(R.string.hint_login_2),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                InputFocusUtil.hideKeyboard(LoginWithPhoneAndPasswordActivity.this);
                                loginInternal(mPhoneNum, mAreaCode, mPassword, mVcode);
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
        // Opens the keyboard after a delay, for the captcha view's input field.
        InputFocusUtil.showKeyboardDelayed(this, captchaView.getEditHide());
    }

    private void requestVcode(final int width, final int height,
                              final InputFocusUtil.ImageLoadCallback callback) {

        // A bitmap response is decoded, scaled to width and height, and passed on as a drawable. A
        // text response goes to onLoadError with its message. Any other response writes a network
        // error into the screen's error text, not into the dialog.
        LoginApi.requestCaptcha(this, new InputFocusUtil.ResultCallback<ApiResponse>() {
            @Override
            public void onResult(Context context, ApiResponse response) {
                if (response.isBitmapVcode()) {
                    Bitmap bitmap = BitmapUtil.decodeSampledBitmap(
                            response.getBytes(), width, height);
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    callback.onImageLoaded(drawable);
                } else if (response.isTextVcode()) {
                    String err = response.getMsg();
                    callback.onLoadError(err);
                } else {
                    mTvError.setText(getResources().getString(R.string.network_err));
                }
            }
        });
    }


    /**
     * Serves only as a timeout for the loading dialog: after the full period it dismisses
     * mProgressDialog. It does not stop the request, so a late callback can still close the screen
     * or show an error.
     */
    class LoginTimer extends CountDownTimer {
        /**
         * @param millisInFuture    表示以毫秒为单位 倒计时的总数
         *                          <p>
         *                          例如 millisInFuture=1000 表示1秒
         * @param countDownInterval 表示 间隔 多少毫秒 调用一次 onTick()
         *                          <p>
         *                          例如: countDownInterval =1000 ; 表示每1000毫秒调用一次 onTick()
         */
        public LoginTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }


}
