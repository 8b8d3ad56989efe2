/*
 * Runs sign-in by phone number and SMS code, and also the forgotten-password flow when the login
 * type is 5. The user picks an area code, types a number that is regrouped with spaces while
 * typing, and taps send. getAuthcode checks the length and asks ContactApi for a code. On success
 * it swaps the number view for the code view and starts the 30-second resend timer. Four typed
 * characters then trigger either login, which leads to loginSuccessActions and jump2Main, or
 * verifyPasswordCode, which opens ResetPasswordActivity. A server demand for a captcha goes
 * through showVcodeDialog and retries the send. Which view is showing is read from mEtPhone's
 * visibility.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.loginui.ui.dialog.ConfirmDialog;
import com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView;
import com.iqiyi.loginui.util.BitmapUtil;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.manager.VersionUpdateChecker;
import com.iqiyi.openqiju.meeting.MeetingUtils;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.response.VcodeResponse;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.fragment.JoinMeetingLiveDialogFragment;
import com.iqiyi.openqiju.ui.widget.PasswordInputView;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.AppUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    // login type 5 means the page was opened to find a forgotten password
    private int mLoginType;

    /**
     * The three area codes are compared with the spinner entry after its leading '+' is stripped.
     */
    private static final String AREA_CODE_USA = "1";

    private static final String AREA_CODE_CHINA = "86";

    private static final String AREA_CODE_TAIWAN = "886";

    /**
     * Send from the number view switches to the code view. A resend from the code view (type 2)
     * keeps the layout as it is.
     */
    private static final int UI_CHANGE_TYPE_AUTHCODE = 1;

    private static final int UI_CHANGE_TYPE_LOGIN = 2;

    private RelativeLayout mRlBase;

    private TextView mBack;

    private TextView mTitle;

    private EditText mEtPhone;

    private PasswordInputView mEtAuthcode;

    private View mVSepLine1;

    private View mVSepLine2;

    private Button mBtnSend;

    private TextView mTvResendPrompt1;

    private TextView mTvResendTimer;

    private TextView mTvPhoneErr;

    private TextView mTvAuthcodeErr;

    private TextView mPhonenumHint;

    private TextView mPhonenumHintPhone;

    private RelativeLayout mRlCancel;

    private RelativeLayout mRlResize;

    private LinearLayout mLlOtherLogin1;

    private LinearLayout mLlOtherLogin2;

    private TextView mTvPasswordLogin;

    private Spinner mSpinner;

    /**
     * Restarted on each successful send and cancelled in onDestroy. Its ticks and finish drive the
     * resend link.
     */
    private ResendTimer mTimer;

    /**
     * Digits only, with spaces removed, and set only by getAuthcode. verifyPasswordCode, the
     * captcha retry and loginSuccessActions all read it, so a code must have been sent first.
     */
    private String mPhoneNum;

    /**
     * Holds the captcha text and is overwritten on every keystroke in the captcha dialog. The
     * dialog's button sends whatever it holds at that moment.
     */
    private String mVcode;

    /**
     * The area code without '+', taken from the spinner in getAuthcode. loginSuccessActions later
     * parses it to an integer.
     */
    private String mAreaCode;

    /**
     * App version name sent along with each code request. It stays empty until onCreate fills it.
     */
    private String mVersion = "";

    /**
     * Runs on every edit, so deleting a character and typing it again submits a second time.
     * Clearing the box with setText("") also fires this, but a length of 0 does not submit.
     */
    private TextWatcher mTextWatcherAuthcode = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            resetErr();
            // Exactly four trimmed characters submit the code. A fifth character changes the
            // length away from 4 and does nothing.
            if (mEtAuthcode.getText().toString().trim().length() == 4) {
                if (mLoginType != 5) {
                    login(mEtPhone.getText().toString(), mEtAuthcode.getText().toString());
                } else {
                    verifyPasswordCode(mEtAuthcode.getText().toString());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    /**
     * formatInputPhoneNumber may call setText, which runs this watcher again. The second pass
     * finds the text already grouped and stops without another setText.
     */
    private TextWatcher mTextWatcherPhone = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (!TextUtils.isEmpty(mEtPhone.getText().toString())) {
                mRlCancel.setVisibility(View.VISIBLE);
            } else {
                mRlCancel.setVisibility(View.GONE);
            }

            // The send button is enabled for any non-empty text. Length is checked only when it is
            // pressed.
            mBtnSend.setEnabled(!TextUtils.isEmpty(mEtPhone.getText().toString()));

            formatInputPhoneNumber(s, start, before);
            resetErr();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    /**
     * Moves of rl_resize's bottom edge larger than 50 px are read as the soft keyboard closing or
     * opening. Smaller moves are ignored.
     */
    private View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

            switch (v.getId()) {
                case R.id.rl_resize:
                    // For example, oldBottom 1100 and bottom 1900 is a growth of 800, so the
                    // alternative-login rows come back. They stay hidden when the config carries a
                    // login restriction or the page is the password-recovery flow.
                    if (oldBottom < bottom && (bottom - oldBottom) > 50) {
                        if (TextUtils.isEmpty(QijuApp.getConfig().getLoginRestriction())
                                && mLoginType != 5) {
                            mLlOtherLogin1.setVisibility(View.VISIBLE);
                            mLlOtherLogin2.setVisibility(View.VISIBLE);
                        }
                    } else if (oldBottom > bottom && (oldBottom - bottom) > 50) {
                        if (mEtPhone.getVisibility() == View.VISIBLE) {
                            if (mLoginType != 5) {

                            }
                        }
                        mLlOtherLogin1.setVisibility(View.GONE);
                        mLlOtherLogin2.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        // A missing extra gives 0, which jump2Main sends to PortActivity after login.
        mLoginType = intent.getIntExtra("loginType", 0);
        if (mLoginType == 4) {
            // The screen stays under the live-id dialog of jump2Main, a recreated one too, and
            // finishes when the dialog closes.
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                    if (f instanceof JoinMeetingLiveDialogFragment && !isChangingConfigurations()) {
                        finish();
                    }
                }
            }, false);
        }

        initViews();

        // 30000 ms in 1000 ms steps, so onTick shows a whole-second count roughly once per second.
        mTimer = new ResendTimer(30000L, 1000L);

        mVersion = TimeAndTextUtils.getAppVersionName(this);
    }

    /**
     * Binds the views, picks the title for the login type and attaches the listeners. It opens in
     * the number-entry view.
     */
    private void initViews() {
        mRlBase = (RelativeLayout) findViewById(R.id.rl_base);
        mBack = (TextView) findViewById(R.id.tv_back);
        mTitle = (TextView) findViewById(R.id.tv_title);

        mEtPhone = (EditText) findViewById(R.id.et_phonenum);
        mEtAuthcode = (PasswordInputView) findViewById(R.id.et_authcode);

        mVSepLine1 = (View) findViewById(R.id.v_separate_areacode);
        mVSepLine2 = (View) findViewById(R.id.v_separate_phone);

        mBtnSend = (Button) findViewById(R.id.btn_send_authcode);
        mTvResendPrompt1 = (TextView) findViewById(R.id.tv_authcode_none_hint1);
        mTvResendTimer = (TextView) findViewById(R.id.tv_authcode_none_timer);
        mTvPhoneErr = (TextView) findViewById(R.id.tv_phonenum_err);
        mTvAuthcodeErr = (TextView) findViewById(R.id.tv_authcode_err);
        mPhonenumHint = (TextView) findViewById(R.id.tv_phonenum_hint);
        mPhonenumHintPhone = (TextView) findViewById(R.id.tv_phonenum_hint_number);
        mRlCancel = (RelativeLayout) findViewById(R.id.rl_cancel_content);
        mRlResize = (RelativeLayout) findViewById(R.id.rl_resize);

        mTvPasswordLogin = (TextView) findViewById(R.id.tv_passwd_login);
        mLlOtherLogin1 = (LinearLayout) findViewById(R.id.ll_other_login);
        mLlOtherLogin2 = (LinearLayout) findViewById(R.id.ll_third_party_login);

        // Must come before displayAuthcode, which sets mSpinner's visibility and would otherwise
        // see a null field.
        initSpinner();

        if (mLoginType == 5) {
            mTitle.setText(getResources().getString(R.string.qiju_hint_title_find_password));
            UIUtils.showSoftKeyboard(this, mEtPhone);
        } else {
            mTitle.setText(getResources().getString(R.string.qiju_hint_login_2));
        }

        displayAuthcode();

        mEtPhone.addTextChangedListener(mTextWatcherPhone);
        mEtAuthcode.addTextChangedListener(mTextWatcherAuthcode);
        mRlResize.addOnLayoutChangeListener(mLayoutChangeListener);

        mRlBase.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
        mTvResendTimer.setOnClickListener(this);
        mRlCancel.setOnClickListener(this);
        mTvPasswordLogin.setOnClickListener(this);
    }

    /**
     * Shows the code-entry view. Hiding mEtPhone is what onBackPressed and the back label test to
     * return to the number view. The title stays visible only in the password-recovery flow.
     */
    private void displayLogin() {
        mEtPhone.setVisibility(View.GONE);
        mVSepLine1.setVisibility(View.GONE);
        mVSepLine2.setVisibility(View.GONE);
        mTvPhoneErr.setVisibility(View.GONE);

        if (mLoginType != 5) {
            mTitle.setVisibility(View.GONE);
        }

        mBtnSend.setVisibility(View.GONE);
        mLlOtherLogin1.setVisibility(View.GONE);
        mLlOtherLogin2.setVisibility(View.GONE);
        mBack.setVisibility(View.VISIBLE);
        mPhonenumHint.setVisibility(View.VISIBLE);
        mPhonenumHintPhone.setVisibility(View.VISIBLE);
        mEtAuthcode.setVisibility(View.VISIBLE);
        mTvAuthcodeErr.setVisibility(View.VISIBLE);
        mTvResendPrompt1.setVisibility(View.VISIBLE);
        mTvResendTimer.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
        mRlCancel.setVisibility(View.GONE);

        mPhonenumHint.setAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
        mPhonenumHintPhone.setAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
        mEtAuthcode.setAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
        mTvResendPrompt1.setAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
        mTvResendTimer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
        // Focus and keyboard move straight to the code boxes so typing can start at once.
        UIUtils.showSoftKeyboard(this, mEtAuthcode);
    }

    /**
     * Shows the number-entry view. For login types other than 5, the alternative-login rows appear
     * only when no keyboard takes up the window.
     */
    private void displayAuthcode() {
        mEtPhone.setVisibility(View.VISIBLE);
        mVSepLine1.setVisibility(View.VISIBLE);
        mVSepLine2.setVisibility(View.VISIBLE);
        mTvPhoneErr.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mBtnSend.setVisibility(View.VISIBLE);
        mPhonenumHint.setVisibility(View.GONE);
        mPhonenumHintPhone.setVisibility(View.GONE);
        mEtAuthcode.setVisibility(View.GONE);
        mTvAuthcodeErr.setVisibility(View.GONE);
        mTvResendPrompt1.setVisibility(View.GONE);
        mTvResendTimer.setVisibility(View.GONE);

        if (mLoginType != 5) {
            mBack.setVisibility(View.GONE);
            int screenHeight = getWindow().getDecorView().getHeight();
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // The decor view's height minus the bottom of the visible frame. For example, 1920
            // minus 1920 gives 0, so the rows show, while a visible bottom of 1120 gives 800 and
            // hides them.
            int keyBoardHeight = screenHeight - rect.bottom;
            if (keyBoardHeight == 0) {
                mLlOtherLogin1.setVisibility(View.VISIBLE);
                mLlOtherLogin2.setVisibility(View.VISIBLE);
            } else {
                mLlOtherLogin1.setVisibility(View.GONE);
                mLlOtherLogin2.setVisibility(View.GONE);
            }
        }
        mSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the area-code spinner in the order +86, +886, +1. The first entry starts selected, so
     * China's rules apply until the user changes it.
     */
    private void initSpinner() {
        mSpinner = (Spinner) findViewById(R.id.sp_area_code);

        List<String> data_list = new ArrayList<String>();
        data_list.add("+86");
        data_list.add("+886");
        data_list.add("+1");

        ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, R.layout.item_spinner, data_list);
        arr_adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mSpinner.setAdapter(arr_adapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Strips the grouping when the area code changes. The phone watcher then regroups
                // under the new rules: for example, "138 1234 5678" becomes "13812345678" under
                // +886, which uses no grouping.
                mEtPhone.setText(removeAllSpace(mEtPhone.getText().toString()));
                mEtPhone.setSelection(mEtPhone.getText().length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards the case where the activity is destroyed before onCreate reaches the timer's
        // creation.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // In the code view, back returns to number entry instead of leaving the screen.
        if (mEtPhone.getVisibility() == View.GONE) {
            displayAuthcode();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                if (mEtPhone.getVisibility() == View.GONE) {
                    displayAuthcode();
                } else {
                    finish();
                }
                break;
            case R.id.btn_send_authcode:
                resetErr();
                // A first send carries an empty captcha.
                getAuthcode(mEtPhone.getText().toString(), UI_CHANGE_TYPE_AUTHCODE, "");
                break;
            case R.id.tv_authcode_none_timer:
                resetErr();
                // Clears the old code and disables the link until the response arrives. Success
                // keeps it disabled until the timer finishes; an error enables it again.
                mEtAuthcode.setText("");
                mTvResendTimer.setEnabled(false);
                getAuthcode(mEtPhone.getText().toString(), UI_CHANGE_TYPE_LOGIN, "");
                break;
            case R.id.rl_cancel_content:
                // Emptying the field fires the phone watcher, which hides this clear button and
                // disables send.
                mEtPhone.setText("");
                break;
            case R.id.rl_base:
                UIUtils.hideSoftKeyboard(this);
                break;
            case R.id.tv_passwd_login:
                loginWithPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the number, shows a progress dialog and requests an SMS code. changeType decides
     * whether success switches views. vcode is the captcha answer, empty unless it comes from the
     * captcha dialog.
     */
    private void getAuthcode(final String phoneNum,
                             final int changeType,
                             final String vcode) {

        mAreaCode = mSpinner.getSelectedItem().toString().substring(1);
        Log.i("getAuthcode", "areacode = " + mAreaCode + ", phonenum = " + phoneNum);

        mPhoneNum = removeAllSpace(phoneNum);

        // && binds tighter than ||, so each clause pairs one area code with its allowed lengths:
        // 11 digits for +86, 9 or 10 for +886, 10 for +1. For example, +886 with "912345678" (9
        // digits) passes, while +86 with 10 digits shows the format error.
        if (mAreaCode.equalsIgnoreCase(AREA_CODE_CHINA) && mPhoneNum.length() != 11
                || mAreaCode.equalsIgnoreCase(AREA_CODE_TAIWAN)
                && mPhoneNum.length() != 10 && mPhoneNum.length() != 9
                || mAreaCode.equalsIgnoreCase(AREA_CODE_USA) && mPhoneNum.length() != 10) {

            displayPhoneErr(R.string.qiju_hint_wrong_format_phonenum);
            return;
        }

        final BaseProgressDialog progressDialog = BaseProgressDialog.show(
                LoginActivity.this, null, getResources().getString(R.string.qiju_hint_loading), false);

        ContactApi.sendAuthcode(this, mAreaCode, mPhoneNum, mVersion, vcode, new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context context, Object data) {
                onAuthcodeSent(context, (Boolean) data);
            }

            public void onAuthcodeSent(Context context, Boolean data) {
                progressDialog.dismiss();

                // Shows the number as typed, spaces included, not the stripped mPhoneNum.
                mPhonenumHintPhone.setText("+" + mAreaCode + " " + phoneNum);

                // A resend (type 2) is already in the code view, so only a first send switches.
                if (changeType == UI_CHANGE_TYPE_AUTHCODE) {
                    displayLogin();
                }

                mTimer.start();
                mTvResendTimer.setEnabled(false);
                // Clearing before focusing starts the new code from an empty box. The watcher
                // ignores the empty text.
                mEtAuthcode.setText("");
                mEtAuthcode.requestFocus();
                mEtAuthcode.setFocusable(true);
                mEtAuthcode.setFocusableInTouchMode(true);
            }

            @Override
            public void uiCallbackError(Context context, String error_code, String error_message) {
                progressDialog.dismiss();
                mTvResendTimer.setEnabled(true);

                // Each listed code shows its own message under the phone field. Code 300 opens the
                // captcha dialog instead, and any other code falls back to a generic toast.
                if ("209".equalsIgnoreCase(error_code)) {
                    displayPhoneErr(R.string.qiju_hint_frequent_authcode);
                } else if ("207".equalsIgnoreCase(error_code)) {
                    displayPhoneErr(R.string.qiju_hint_invalid_phonenum);
                } else if ("505".equalsIgnoreCase(error_code)) {
                    displayPhoneErr(R.string.qiju_hint_reject_register);
                } else if ("300".equalsIgnoreCase(error_code)) {
                    showVcodeDialog(mAreaCode, mPhoneNum, "");
                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Builds a non-cancelable captcha dialog and loads the first image right away; the refresh
     * control loads another. The button always retries as a first send (type 1), so a captcha
     * raised during a resend also ends in displayLogin. a is the initial alert text.
     */
    private void showVcodeDialog(final String acode, final String number, String a) {
        final CaptchaDialogView view = new CaptchaDialogView(this);
        view.setAlert(a);
        view.setInputListener(new CaptchaDialogView.OnCaptchaInputListener() {
            @Override
            public void onInputChanged(final String text) {
                mVcode = text;
            }
        });

        view.setOnRefreshListener(new CaptchaDialogView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVcode(acode, number, view);
            }
        });

        refreshVcode(acode, number, view);

        ConfirmDialog dialog = new ConfirmDialog.Builder(this)
                .setCustomView(view)
                .setTitle(getString(R.string.need_vcode_err))
                .setShowCloseButton(true)
                .setCancelable(false)
                .setSingleButton(getResources().getString(R.string.hint_login_2), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UIUtils.hideSoftKeyboard(LoginActivity.this);
                        getAuthcode(mPhoneNum, UI_CHANGE_TYPE_AUTHCODE, mVcode);
                        dialog.cancel();
                    }
                }).create();

        dialog.show();
        UIUtils.showSoftKeyboard(this, view.getEditHide());
    }

    /**
     * Asks for an image sized to the captcha view's current width and height. A failure shows a
     * centered error background with the message looked up for the server's text. Success
     * stretches the image to fit and clears the alert.
     */
    private void refreshVcode(final String acode, final String number,
                              final CaptchaDialogView view) {
        requestVcode(acode, number, view.getImageCaptcha().getWidth(),
                view.getImageCaptcha().getHeight(), new UIUtils.VcodeCallback() {

                    @Override
                    public void onTextReturn(String msg) {
                        view.setImageViewScaleType(ImageView.ScaleType.CENTER);
                        view.setImageView(getResources().getDrawable(R.mipmap.qiju_login_vcode_error_bg));
                        view.setAlert(ErrorMessages.getErrorMessage(msg));
                    }

                    @Override
                    public void onImageReturn(Drawable drawable) {
                        view.setImageViewScaleType(ImageView.ScaleType.FIT_XY);
                        view.setImageView(drawable);
                        view.clearAlert();
                    }
                });
    }

    /**
     * Adapts the API response to the two-way callback: image data for success, message text for
     * failure.
     */
    private void requestVcode(String areaCode, String number, final int width, final int height,
                              final UIUtils.VcodeCallback callback) {
        ContactApi.requestVcode(this, areaCode, number, width, height, new UIUtils.UIResponseCallback() {
            @Override
            public void uiCallback(Context context, Object data) {
                onVcodeResponse(context, (VcodeResponse) data);
            }

            public void onVcodeResponse(Context context, VcodeResponse response) {

                if (response.isSuccess()) {
                    // The image arrives as Base64 text; flag 0 is Base64.DEFAULT. The bitmap is
                    // then decoded down-sampled toward the requested width and height.
                    final byte[] bytes = Base64.decode(response.getImageData(), 0);
                    Bitmap bitmap = BitmapUtil.decodeSampledBitmap(bytes, width, height);
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    callback.onImageReturn(drawable);
                } else {
                    callback.onTextReturn(response.getMessage());
                }

            }
        });
    }

    /**
     * Reads the area code from the spinner again instead of using mAreaCode. It sends the number
     * without spaces together with the four-character code.
     */
    private void login(String phoneNum, String authcode) {

        String areacode = mSpinner.getSelectedItem().toString().substring(1);

        final BaseProgressDialog progressDialog = BaseProgressDialog.show(
                this, null, getResources().getString(R.string.qiju_hint_loading), false);

        ContactApi.loginWithAuthcode(this, areacode, removeAllSpace(phoneNum), authcode,
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object data) {
                        onLoginSuccess(context, (UserInfo) data);
                    }

                    public void onLoginSuccess(Context context, UserInfo data) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        UIUtils.hideSoftKeyboard(LoginActivity.this);
                        // false marks a phone login, so the password prompt in loginSuccessActions
                        // can still apply.
                        loginSuccessActions(data, false);
                    }

                    @Override
                    public void uiCallbackError(Context context, String error_code, String error_message) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Code 208 shows the wrong-code message under the boxes. Any other failure
                        // shows a generic toast.
                        if (error_code.equals("208")) {
                            displayAuthcodeErr();
                        } else {
                            ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    /**
     * Checks the SMS code in the password-recovery flow against the number and area code saved by
     * the last send. On success it hands all three to ResetPasswordActivity as login type 5 and
     * stays open beneath it.
     */
    private void verifyPasswordCode(final String smsCode) {
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(
                this, null, getResources().getString(R.string.qiju_hint_loading), false);

        ContactApi.verifySmsCode(this, mPhoneNum, mAreaCode, smsCode,
                new UIUtils.UIResponseCallback2() {

                    @Override
                    public void uiCallback(Context context, Object data) {
                        onVerifySuccess(context, (Void) data);
                    }

                    public void onVerifySuccess(Context context, Void data) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                        intent.putExtra("loginType", 5);
                        intent.putExtra("smsCode", smsCode);
                        intent.putExtra("phoneNum", mPhoneNum);
                        intent.putExtra("areaCode", mAreaCode);
                        startActivity(intent);
                    }

                    @Override
                    public void uiCallbackError(Context context, String error_code, String error_message) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (error_code.equals("208")) {
                            displayAuthcodeErr();
                        } else {
                            ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                        }
                        // Brings the keyboard back on a failure so the code can be retyped.
                        UIUtils.showSoftKeyboard(LoginActivity.this, mEtAuthcode);
                    }
                });
    }

    /**
     * Stores the user, starts the main service and saves the area code (for example "886" becomes
     * 886) and number. Then come new-user setup, the update check, sharing and push setup.
     * jump2Main starts the next screen and usually finishes this one; the follow-up screens
     * started afterwards are stacked above it.
     */
    private void loginSuccessActions(UserInfo userInfo, boolean isThirdPartLogin) {
        QijuApp.setUserInfo(userInfo);
        QijuApp.startMainService();
        UserPrefs.saveAreaCode(QijuApp.getContext(), Integer.valueOf(mAreaCode));
        UserPrefs.savePhoneNum(QijuApp.getContext(), removeAllSpace(mPhoneNum));
        if (userInfo != null && userInfo.isNewUser()) {
            MeetingUtils.prepareForNewUser(this);
        }
        VersionUpdateChecker.checkForUpdate(this, false);
        ShareUtils.init(QijuApp.getContext());
        initPush();
        jump2Main();
        Intent modifyUserInfoIntent = new Intent(this, ModifyUserInfoActivity.class);
        Intent resetPasswordIntent = new Intent(this, ResetPasswordActivity.class);
        // Passes the just-typed SMS code and asks for a skip option, so the password screen can be
        // dismissed.
        resetPasswordIntent.putExtra("resetPassword", 602);
        resetPasswordIntent.putExtra("smsCode", mEtAuthcode.getText().toString());
        resetPasswordIntent.putExtra("showSkip", true);
        // New users get both screens, with the password screen started last and so on top.
        if (userInfo.isNewUser()) {
            startActivity(modifyUserInfoIntent);
            startActivity(resetPasswordIntent);
        } else {
            // Existing users get each prompt only when its preference flag is set and the field is
            // missing. Third-party logins never get the password prompt.
            if (UserPrefs.needModifyInfoPrompt(QijuApp.getContext())) {
                if (TextUtils.isEmpty(userInfo.getNickname())) {
                    startActivity(modifyUserInfoIntent);
                }

            }
            if (!isThirdPartLogin && UserPrefs.needPasswordPrompt(QijuApp.getContext())) {
                if (!userInfo.isPasswordSet()) {
                    startActivity(resetPasswordIntent);
                }
            }
        }

        // Both flags are cleared after every successful login, so neither prompt repeats unless
        // something sets them again.
        UserPrefs.setModifyInfoPrompt(QijuApp.getContext(), false);
        UserPrefs.setPasswordPrompt(QijuApp.getContext(), false);
    }

    /**
     * Inner class so it can update the resend views of this activity directly.
     */
    class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Turns the countdown text into a green resend link and enables it.
         */
        @Override
        public void onFinish() {
            String text = getResources().getString(R.string.qiju_hint_resend);
            mTvResendTimer.setText(text);
            mTvResendTimer.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
            mTvResendTimer.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The template holds a "%ds" placeholder. Its index is found before formatting, since
            // the number's width is unknown until then.
            String text = getResources().getString(R.string.qiju_hint_resend_timer);
            int index1 = text.indexOf("%ds");
            text = String.format(text, millisUntilFinished / 1000);
            // For example, a placeholder at index 10 and 25000 ms left format to "25s" at 10 to
            // 12. The next 's' from index 10 ends the span at 13, so only "25s" is green. Integer
            // division floors, so 29999 ms shows 29.
            int index2 = text.indexOf('s', index1) + 1;
            final SpannableString spanStr = new SpannableString(text);
            ForegroundColorSpan span = new ForegroundColorSpan(
                    getResources().getColor(R.color.qiju_color_3aca77));
            spanStr.setSpan(span, index1, index2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvResendTimer.setText(spanStr);
        }

    }

    private void initPush() {
        AppUtils.initPush(this);
    }

    /**
     * Shows the message, shakes the phone field and the spinner, and re-enables the resend link so
     * the user can retry.
     */
    private void displayPhoneErr(int id) {
        mTvPhoneErr.setVisibility(View.VISIBLE);
        mTvPhoneErr.setText(getResources().getString(id));

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
        mEtPhone.startAnimation(anim);
        mSpinner.startAnimation(anim);
        mTvResendTimer.setEnabled(true);
    }

    private void displayAuthcodeErr() {
        mTvAuthcodeErr.setVisibility(View.VISIBLE);
        mTvAuthcodeErr.setText(getResources().getString(R.string.qiju_hint_invalid_authcode));
    }

    /**
     * Empties the error texts but leaves their visibility unchanged.
     */
    private void resetErr() {
        mTvPhoneErr.setText("");
        mTvAuthcodeErr.setText("");
    }

    // Groups the typed digits with spaces according to the selected area code
    private void formatInputPhoneNumber(CharSequence string, int position, int remove) {
        // Nothing to group in empty text. It also ends the re-entry when the clear button empties
        // the field.
        if (string == null || string.length() == 0) {
            return;
        }

        // The defaults mean no grouping, which is what +886 gets. A length of prefix+1 = 0 never
        // occurs, and suffix+1 = 101 needs a 101-character input.
        int prefix = -1;
        int suffix = 100;

        String areacode = mSpinner.getSelectedItem().toString().substring(1);

        // China groups 3-4-4, giving "138 1234 5678". The USA groups 3-3-4, giving "202 555 0123".
        if (areacode.equals(AREA_CODE_CHINA)) {
            prefix = 3;
            suffix = 8;
        } else if (areacode.equals(AREA_CODE_USA)) {
            prefix = 3;
            suffix = 7;
        }
        String numberString = "";
        char[] charArray = string.toString().toCharArray();
        for (int i = 0; i < string.length(); i++) {
            // Drops every space except one at a group position. Keeping those means already
            // grouped text comes out unchanged.
            if (((i != prefix) && (i != suffix)) && (charArray[i] == ' ')) {
                continue;
            } else {
                numberString += string.charAt(i);
                // When the buffer reaches a group boundary plus one character and its last
                // character is not a space, a space goes in before that character. For example,
                // "1384" becomes "138 4".
                if ((numberString.length() == prefix + 1)
                        || numberString.length() == suffix + 1) {
                    if (numberString.charAt(numberString.length() - 1) != ' ') {
                        numberString = new StringBuilder(numberString).insert(numberString.length() - 1, ' ').toString();
                    }
                }
            }
        }
        // setText only when the grouping changed; setting equal text would re-enter the watcher
        // without end.
        if (!numberString.equals(string.toString())) {
            // position is where the edit began. For example, typing a 4th digit at 3 gives "138
            // 4"; index 3 is now a space, so with nothing removed the cursor moves to 5, after the
            // 4. Removing one character elsewhere leaves it at position.
            int index = position + 1;
            if (position < numberString.length() && numberString.charAt(position) == ' ') {
                if (remove == 0) {
                    index++;
                } else {
                    index--;
                }
            } else {
                if (remove == 1) {
                    index--;
                }
            }

            mEtPhone.setText(numberString);
            // Clamped so a cursor estimate past the end cannot exceed the new text's length.
            mEtPhone.setSelection(Math.min(index, numberString.length()));
        }
    }

    private String removeAllSpace(String string) {
        return string.replace(" ", "");
    }

    /**
     * The login type decides where to go next. Type 1 only sets RESULT_OK for the caller. Type 4
     * stays open under the live-id dialog and finishes when it closes; every other type finishes
     * afterwards.
     */
    private void jump2Main() {
        Intent intent = null;
        switch (mLoginType) {
            case 0:
                intent = new Intent(this, PortActivity.class);
                break;
            case 1:
                setResult(RESULT_OK);
                break;
            case 2:
                intent = new Intent(this, CallActivity.class);
                break;
            case 3:
                intent = new Intent(this, MeetingsActivity.class);
                break;
            case 4:
                JoinMeetingLiveDialogFragment dialog = new JoinMeetingLiveDialogFragment();
                dialog.show(getSupportFragmentManager(), "");
                return;
            case 5:
                intent = new Intent(this, PasswordLoginActivity.class);
                intent.putExtra("loginType", mLoginType);
                break;
        }
        // Type 1 and any unlisted type start nothing here but still finish this screen.
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Opens the password screen as a plain login (type 0) and keeps this screen open beneath it.
     */
    private void loginWithPassword() {
        Intent intent = new Intent(this, PasswordLoginActivity.class);
        intent.putExtra("loginType", 0);
        startActivity(intent);
    }

    /**
     * Builds a new list with the two request tags each time it is called.
     */
    @Override
    protected List<String> getCancelledRequestTag() {
        List<String> cancelledRequest = new ArrayList<>();
        cancelledRequest.add("getAuthcode");
        cancelledRequest.add("login");
        return cancelledRequest;
    }
}
