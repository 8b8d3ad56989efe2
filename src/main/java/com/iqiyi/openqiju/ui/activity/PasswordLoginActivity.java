/*
 * Signs a user in with a phone number, an area code and a password, then moves on to the next step
 * chosen by the "loginType" extra. A text watcher reformats the phone field as the user types,
 * inserting spaces at positions that depend on the area code picked in the spinner. login() strips
 * those spaces again before validating and calling ContactApi.login. The callback either stores
 * the user and starts app-wide services, or shows an error based on the error code or on the
 * returned try and failure counts.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.loginui.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.meeting.MeetingUtils;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.manager.VersionUpdateChecker;
import com.iqiyi.openqiju.model.IntPair;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.fragment.JoinMeetingLiveDialogFragment;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PasswordLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "PasswordLoginActivity";
    private Button mBtnLogin;
    private TextView mTvBack, mTvTitle, mTvError, mTvForgotPassword;
    private EditText mEtPhone, mEtPassword;
    private Spinner mSpinner;
    private RelativeLayout mRlResize;
    private String mPhoneNum, mPassword, mAreaCode;
    BaseProgressDialog mProgressDialog;

    /**
     * Area codes offered in the spinner, shown with a leading "+" that substring(1) removes when
     * the value is read back. China and USA also choose a phone display pattern.
     */
    private static final String AREA_CODE_CHINA = "86";
    private static final String AREA_CODE_USA = "1";
    private static final String AREA_CODE_TAIWAN = "886";
    /**
     * Selects what happens after a successful login; read from the "loginType" extra (default 0)
     * and switched on in jump2Main.
     */
    private int mLoginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qiju_password_login);

        mLoginType = getIntent().getIntExtra("loginType", 0);
        initView();
    }

    private void initView() {
        mRlResize = (RelativeLayout) findViewById(R.id.rl_resize);
        mTvBack = (TextView) findViewById(R.id.tv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mEtPhone = (EditText) findViewById(R.id.et_phonenum);
        mTvError = (TextView) findViewById(R.id.tv_err);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mTvForgotPassword = (TextView) findViewById(R.id.tv_forgot_password);
        mBtnLogin = (Button) findViewById(R.id.btn_login);

        mTvBack.setOnClickListener(this);
        mTvForgotPassword.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mEtPhone.addTextChangedListener(mTextWatcherPhone);

        mTvTitle.setText(getResources().getString(R.string.qiju_title_password_login));

        initSpinner();
    }

    private void initSpinner() {
        mSpinner = (Spinner) findViewById(R.id.sp_area_code);
        List<String> list = new ArrayList<String>();
        list.add("+" + AREA_CODE_CHINA);
        list.add("+" + AREA_CODE_TAIWAN);
        list.add("+" + AREA_CODE_USA);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_spinner, list);
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the area code removes all spaces. setText fires the text watcher, which
                // reformats the number for the new code, and the cursor is then moved to the end.
                mEtPhone.setText(removeAllSpace(mEtPhone.getText().toString()));
                mEtPhone.setSelection(mEtPhone.getText().length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    // 去掉所有空格
    private String removeAllSpace(String str) {
        // Null and empty input both give an empty string.
        if (!TextUtils.isEmpty(str)) {
            return str.replace(" ", "");
        }
        return "";
    }

    private TextWatcher mTextWatcherPhone = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Login is enabled only while the phone field is non-empty. The watcher's "before"
            // count is passed as the formatter's count, so 0 means characters were only inserted.
            mBtnLogin.setEnabled(!TextUtils.isEmpty(mEtPhone.getText().toString()));
            // 动态格式化手机号
            formatInputPhoneNumber(s, start, before);
            // 恢复默认状态
            resetErr();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void resetErr() {
        mTvError.setText("");
    }

    private void formatInputPhoneNumber(CharSequence s, int start, int count) {
        if (s == null || s.length() == 0) {
            return;
        }
        // 获取当前区号
        String areaCode = mSpinner.getSelectedItem().toString().substring(1);

        int firstLength, secondLength;
        // 展示的手机号格式
        if (areaCode.equals(AREA_CODE_CHINA)) {
            firstLength = 3;
            secondLength = 8;
        } else if (areaCode.equals(AREA_CODE_USA)) {
            firstLength = 3;
            secondLength = 7;
        } else {
            firstLength = -1;
            secondLength = 100;
        }

        // 获取经过格式化的手机号
        StringBuilder sbPhone = new StringBuilder();
        // Keeps every non-space character and whatever sits at a separator index. When the builder
        // reaches a separator position plus one, a space goes before the last character unless
        // that character is already a space. For China, typing "1381" appends 1, 3 and 8, then the
        // fourth 1 makes length 4, giving "138 1".
        for (int i = 0; i < s.length(); i++) {
            // 分隔位置允许为空格
            if (i == firstLength || i == secondLength || s.charAt(i) != ' ') {
                sbPhone.append(s.charAt(i));
                if (sbPhone.length() == firstLength + 1 || sbPhone.length() == secondLength + 1) {
                    // 尾字符已为空格，不需要添加 ‘ ’
                    if (sbPhone.charAt(sbPhone.length() - 1) != ' ') {
                        sbPhone.insert(sbPhone.length() - 1, ' ');
                    }
                }
            }
        }

        // 加入空格之后需要特殊处理cursor
        if (!sbPhone.toString().equals(s.toString())) {
            // The cursor starts one past the edit. If the formatted text has a space at the edit
            // start, an insert (count 0) skips past it and a deletion moves back over it;
            // otherwise a one-character deletion moves back one. Typing the fourth digit of "1381"
            // gives start 3 and result "138 1", so index goes from 4 to 5, just after the 1.
            int index = start + 1;
            if (start < sbPhone.length() && sbPhone.charAt(start) == ' ') {
                // 添加格式的空格，输入则index往后挪一位，去除则往前挪一位
                if (count == 0) {
                    index++;
                } else {
                    index--;
                }
            } else {
                // 普通字符组合，退格退一位
                if (count == 1) {
                    index--;
                }
            }

            // setText runs the watcher again. The second pass finds the text already formatted, so
            // the equality check above ends the recursion. The selection is clamped to the new
            // length.
            mEtPhone.setText(sbPhone.toString());
            mEtPhone.setSelection(Math.min(index, sbPhone.length()));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                // Back opens the main login screen and closes this one.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case R.id.tv_forgot_password:
                // Forgot password opens the login screen with loginType 5 and leaves this screen
                // open beneath it.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("loginType", 5);
                startActivity(intent);
                break;
            case R.id.btn_login:
                login();
                break;
        }

    }

    private void login() {

        // Spaces added by the formatter are removed before validation and sending.
        mPhoneNum = removeAllSpace(mEtPhone.getText().toString().trim());
        mPassword = mEtPassword.getText().toString().trim();

        // Checks run in order: empty phone, empty password, then any character other than a digit,
        // whitespace or '+', so "138a" is rejected. The first failure is shown and nothing is
        // sent.
        if (TextUtils.isEmpty(mPhoneNum)) {
            mTvError.setText(getString(R.string.err_phone_null));
            return;
        } else if (TextUtils.isEmpty(mPassword)) {
            mTvError.setText(getString(R.string.err_password_null));
            return;
        } else if (mPhoneNum.matches(".*[^0-9\\s+].*")) {
            mTvError.setText(getString(R.string.err_phone_not_phone));
            return;
        }

        // 获取区号
        mAreaCode = mSpinner.getSelectedItem().toString().substring(1);

        // 显示进度对话框
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(PasswordLoginActivity.this, null, getResources()
                .getString(R.string.qiju_hint_loading), false);
        // Both callbacks dismiss the dialog. A successful response is cast to a pair of user info
        // and try/failure counts; when the user info is null, the counts decide the message
        // instead.
        ContactApi.login(PasswordLoginActivity.this, mPhoneNum, mPassword, new UIUtils.UIResponseCallback2() {
            @Override
            public void uiCallback(Context context, Object model) {
                @SuppressWarnings("unchecked")
                Pair<UserInfo, IntPair> retMsg = (Pair<UserInfo, IntPair>) model;
                handleLoginResult(context, retMsg);
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMsg) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Codes 207 and 256 show a message from ErrorMessages and shake the phone input;
                // 268 shows the password-not-set hint; any other code shows a generic retry toast.
                if ("207".equalsIgnoreCase(errorCode) || "256".equals(errorCode)) {

                    displayPhoneErr(ErrorMessages.getErrorMessage(errorCode));

                } else if (errorCode.equals("268")) {
                    mTvError.setText(getResources().getString(R.string.qiju_hint_password_not_set));
                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
                }
            }

            public void handleLoginResult(Context context, Pair<UserInfo, IntPair> retMsg) {
                // 隐藏进度对话框
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                UIUtils.dismissLoading(PasswordLoginActivity.this);

                if (retMsg.first != null) {
                    loginSuccessActions(retMsg.first);
                } else {
                    // Thresholds on the first count: below 4 a plain message, 4 to 9 a message
                    // formatted with the second count, and 10 or more a third message. For
                    // example, counts 5 and 2 show the middle message with "2".
                    int retTries = retMsg.second.getFirst();
                    int retFailures = retMsg.second.getSecond();
                    if (retTries < 4) {
                        mTvError.setText(getResources().getString(R.string.qiju_hint_wrong_password));
                    } else if (retTries < 10) {
                        mTvError.setText(String.format(getResources().getString(R.string.qiju_hint_wrong_password_4), String
                                .valueOf(retFailures)));
                    } else {
                        mTvError.setText(getResources().getString(R.string.qiju_hint_wrong_password_10));
                    }
                }
            }
        });
    }

    private void displayPhoneErr(String string) {
        // The error view is made visible, and the same shake animation runs on both the number
        // field and the area-code spinner.
        mTvError.setVisibility(View.VISIBLE);
        mTvError.setText(string);
        Animation shakeAnimation = AnimationUtils.loadAnimation(PasswordLoginActivity.this, R.anim.shake);
        mEtPhone.startAnimation(shakeAnimation);
        mSpinner.startAnimation(shakeAnimation);
    }

    /**
     * 账户登录成功后的动作
     */
    private void loginSuccessActions(UserInfo userInfo) {

        // Order of steps: store the user and start the service, save the area code as an int (e.g.
        // "86" becomes 86) and the unspaced phone, create a default meeting for new users, check
        // for updates, set up sharing, then navigate.
        QijuApp.setUserInfo(userInfo);
        QijuApp.startMainService();

        // 存储登录成功的用户信息
        UserPrefs.setAreaCode(QijuApp.getContext(), Integer.valueOf(mAreaCode));
        UserPrefs.setPhone(QijuApp.getContext(), removeAllSpace(mPhoneNum));

        // 创建默认会议
        if (userInfo != null && userInfo.isNewUser()) {
            MeetingUtils.createDefaultMeeting(PasswordLoginActivity.this);
        }

        // 检查更新
        VersionUpdateChecker.checkForUpdate(PasswordLoginActivity.this, false);

        // 分享初始化
        ShareUtils.init(QijuApp.getContext());

        // 进入首页
        jump2Main();

        // 判断是否需要设置整个信息
        if (userInfo.isNewUser() || UserPrefs.isUserInfoIncomplete(QijuApp.getContext())
                && TextUtils.isEmpty(userInfo.getNickname())) {
            // The condition reads as: new user, or (info flagged incomplete and no nickname),
            // because && binds tighter than ||. In that case the profile editor opens on top of
            // whatever jump2Main started.
            startActivity(new Intent(PasswordLoginActivity.this, ModifyUserInfoActivity.class));
            finish();
        }

        // The incomplete flag is cleared after the check, whether or not the editor was opened.
        UserPrefs.setUserInfoIncomplete(QijuApp.getContext(), false);
    }

    private void jump2Main() {

        // 关闭登陆界面
        Intent intent = null;
        // Maps loginType to the next step: 0 PortActivity, 2 CallActivity, 3 MeetingsActivity, 5
        // LoginActivity with the type passed on. Type 1 only sets RESULT_OK for the caller, type 4
        // shows the live-meeting dialog, and any other value starts nothing.
        switch (mLoginType) {
            case 0:
                intent = new Intent(this, PortActivity.class);
                break;

            case 2:
                intent = new Intent(this, CallActivity.class);
                break;
            case 3:
                intent = new Intent(this, MeetingsActivity.class);
                break;

            case 1:
                setResult(RESULT_OK);
                break;

            case 4:
                // 直播
                JoinMeetingLiveDialogFragment dialog = new JoinMeetingLiveDialogFragment();
                dialog.show(getSupportFragmentManager(), "");
                break;
            case 5:
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("loginType", mLoginType);
                break;

        }
        if (intent != null) {
            startActivity(intent);
        }
        // The login screen finishes in every case.
        finish();
    }

}
