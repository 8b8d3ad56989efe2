/*
 * Runs three password flows on one screen, chosen by the "resetPassword" extra: recovery with an
 * SMS code (601, the default), first-time setting (602) and changing (603, which also asks for the
 * old password). Three TextWatchers share "filled" flags that enable the confirm button and show
 * the per-field clear buttons. submit checks lengths of 8 to 20 after trimming, and checks that
 * the confirmation matches, before calling the matching ContactApi method. On success it starts a
 * 2-second RedirectTimer, which opens login or sends a broadcast depending on the mode and then
 * finishes. onDestroy cancels that timer.
 */
package com.iqiyi.openqiju.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;

public class ResetPasswordActivity extends Activity implements
		View.OnClickListener, View.OnFocusChangeListener {

	private FrameLayout placeholderLayout;// 占位布局
	private TextView backText;
	private TextView titleText;
	private TextView menuText;
	private RelativeLayout clearOldLayout;
	private RelativeLayout clearNewLayout;
	private RelativeLayout clearConfirmLayout;
	private TextView errorText;
	private Button confirmButton;
	private TextView oldPasswordLabel;
	private EditText oldPasswordEdit;
	private View oldPasswordDivider;

	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	/**
	 * Created in onCreate and started only by the success callbacks. onDestroy cancels it, so a
	 * pending redirect does not fire after the screen is gone.
	 */
	private RedirectTimer timer;

	private static final int FIND_PASSWORD = 601;// 找回密码
	private static final int RESET_PASSWORD = 602;// 重设密码，首次设置密码
	private static final int MODIFY_PASSWORD = 603;// 修改密码

	/**
	 * Compared by equality in initViews, submit and the timer. A value other than 601, 602 or 603
	 * sets up no mode-specific views and sends no request.
	 */
	private int resetType = FIND_PASSWORD;
	/**
	 * When true, the menu ("skip") button replaces the back button.
	 */
	private boolean showSkip = false;
	/**
	 * The three flags hold whether each field's raw text is non-empty. They are written by the
	 * watchers and read by every watcher and by onFocusChange.
	 */
	private boolean oldPasswordFilled = false;
	private boolean newPasswordFilled = false;
	private boolean confirmPasswordFilled = false;

	private String phoneNum;
	private String areaCode;
	private String smsCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_password);

		readIntent();

		initViews();

		// The total time and the interval are both 2000 ms, so onTick adds nothing. The timer only
		// delays onFinish by two seconds after a successful request.
		timer = new RedirectTimer(2000, 2000);
	}

	private void readIntent() {
		Intent intent = getIntent();

		// 重设密码、修改密码、找回密码
		resetType = intent.getIntExtra("resetPassword", FIND_PASSWORD);

		// 显示“跳过”
		showSkip = intent.getBooleanExtra("showSkip", false);

		// 手机验证码
		smsCode = intent.getStringExtra("smsCode");
		// getStringExtra returns null when an extra is absent, so smsCode, phoneNum and areaCode
		// can end up null. For smsCode this replaces the "" initializer.
		phoneNum = intent.getStringExtra("phoneNum");
		areaCode = intent.getStringExtra("areaCode");
	}

	private void initViews() {
		placeholderLayout = (FrameLayout)findViewById(R.id.fl_placeholder);// 占位布局
		backText = (TextView) findViewById(R.id.tv_back);
		clearOldLayout = (RelativeLayout) findViewById(R.id.rl_clear_old);
		clearNewLayout = (RelativeLayout) findViewById(R.id.rl_clear_new);
		clearConfirmLayout = (RelativeLayout) findViewById(R.id.rl_clear_confirm);
		titleText = (TextView) findViewById(R.id.tv_title);
		oldPasswordDivider = findViewById(R.id.v_separate_old_password);
		oldPasswordLabel = (TextView) findViewById(R.id.tv_old_password);
		oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
		menuText = (TextView) findViewById(R.id.tv_menu);
		errorText = (TextView) findViewById(R.id.tv_err);
		newPasswordEdit = (EditText) findViewById(R.id.et_new_password);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_confirm_password);
		confirmButton = (Button) findViewById(R.id.btn_confirm);

		// The skip and back buttons are mutually exclusive: at most one of them is visible.
		menuText.setVisibility(showSkip ? View.VISIBLE : View.GONE);
		backText.setVisibility(showSkip ? View.GONE : View.VISIBLE);

		switch (resetType) {
			case FIND_PASSWORD:// 找回密码
				placeholderLayout.setVisibility(View.VISIBLE);
				titleText.setText(getString(R.string.qiju_hint_title_find_password));
				oldPasswordDivider.setVisibility(View.GONE);
				oldPasswordLabel.setVisibility(View.GONE);
				oldPasswordEdit.setVisibility(View.GONE);
				UIUtils.showSoftInput(ResetPasswordActivity.this, newPasswordEdit);// 弹出输入法
				break;
			case RESET_PASSWORD:// 重设密码，首次设置密码
				placeholderLayout.setVisibility(View.VISIBLE);
				titleText.setText(getString(R.string.qiju_hint_settings_set_password));
				// Only this mode gives the menu button its "skip" text. It still shows only if
				// showSkip is true.
				menuText.setText(getResources().getString(R.string.qiju_hint_skip));
				menuText.setEnabled(true);
				oldPasswordDivider.setVisibility(View.GONE);
				oldPasswordLabel.setVisibility(View.GONE);
				oldPasswordEdit.setVisibility(View.GONE);
				UIUtils.showSoftInput(ResetPasswordActivity.this, newPasswordEdit);// 弹出输入法
				break;
			case MODIFY_PASSWORD:// 修改密码
				placeholderLayout.setVisibility(View.GONE);
				titleText.setText(getString(R.string.qiju_hint_title_modify_password));
				oldPasswordDivider.setVisibility(View.VISIBLE);
				oldPasswordLabel.setVisibility(View.VISIBLE);
				oldPasswordEdit.setVisibility(View.VISIBLE);
				UIUtils.showSoftInput(ResetPasswordActivity.this, oldPasswordEdit);// 弹出输入法
				break;
		}

		backText.setOnClickListener(this);
		menuText.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		clearOldLayout.setOnClickListener(this);
		clearNewLayout.setOnClickListener(this);
		clearConfirmLayout.setOnClickListener(this);

		oldPasswordEdit.setOnFocusChangeListener(this);
		newPasswordEdit.setOnFocusChangeListener(this);
		confirmPasswordEdit.setOnFocusChangeListener(this);
		oldPasswordEdit.addTextChangedListener(oldPasswordWatcher);
		newPasswordEdit.addTextChangedListener(newPasswordWatcher);
		confirmPasswordEdit.addTextChangedListener(confirmPasswordWatcher);
	}

	private TextWatcher oldPasswordWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			clearError();

			oldPasswordFilled = oldPasswordEdit.getText().length() > 0;
			clearOldLayout.setVisibility(oldPasswordFilled ? View.VISIBLE : View.GONE);

			// This watcher checks all three flags in every mode. The old-password field is visible
			// only in MODIFY mode, though.
			confirmButton.setEnabled(oldPasswordFilled & newPasswordFilled & confirmPasswordFilled);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher newPasswordWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			clearError();

			newPasswordFilled = newPasswordEdit.getText().length() > 0;
			clearNewLayout.setVisibility(newPasswordFilled ? View.VISIBLE : View.GONE);

			// In MODIFY mode all three fields must be non-empty. Otherwise only the new and
			// confirmation fields count. For example, in recovery mode "abc" with an empty
			// confirmation leaves confirm disabled.
			if (resetType == MODIFY_PASSWORD) {
				confirmButton.setEnabled(oldPasswordFilled & newPasswordFilled & confirmPasswordFilled);
			} else {// 找回密码、设置密码
				confirmButton.setEnabled(newPasswordFilled & confirmPasswordFilled);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher confirmPasswordWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			clearError();

			confirmPasswordFilled = confirmPasswordEdit.getText().length() > 0;
			clearConfirmLayout.setVisibility(confirmPasswordFilled ? View.VISIBLE : View.GONE);
			if (resetType == MODIFY_PASSWORD) {
				confirmButton.setEnabled(oldPasswordFilled & newPasswordFilled & confirmPasswordFilled);
			} else {// 找回密码、设置密码
				confirmButton.setEnabled(newPasswordFilled & confirmPasswordFilled);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_confirm:
				submit();
				break;
			case R.id.rl_clear_old:
				oldPasswordEdit.setText("");
				break;
			case R.id.rl_clear_new:
				newPasswordEdit.setText("");
				break;
			case R.id.rl_clear_confirm:
				confirmPasswordEdit.setText("");
				break;
			// Skip and back both just hide the keyboard and close the screen, without sending any
			// result.
			case R.id.tv_menu:
			case R.id.tv_back:
				UIUtils.hideSoftInput(ResetPasswordActivity.this);// 关闭输入法
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
			case R.id.et_old_password:
				// A clear button shows only while its field has focus and is non-empty, so leaving
				// a field hides its button.
				clearOldLayout.setVisibility(hasFocus & oldPasswordFilled ? View.VISIBLE : View.GONE);
				break;
			case R.id.et_new_password:
				clearNewLayout.setVisibility(hasFocus & newPasswordFilled ? View.VISIBLE : View.GONE);
				break;
			case R.id.et_confirm_password:
				clearConfirmLayout.setVisibility(hasFocus & confirmPasswordFilled ? View.VISIBLE : View.GONE);
				break;
			default:
				break;
		}
	}

	// 提交时先检查密码的合法性
	private void submit() {
		// Set when the old password fails a check, so its message is not overwritten by the
		// new-password checks. For example, an old password of 5 characters shows "too short" and
		// the new password is not examined.
		boolean flag = false;

		if (resetType == MODIFY_PASSWORD) {
			// Lengths are measured after trimming, so "  abcdefg  " counts as 7 and is too short.
			// The confirm button, by contrast, is enabled on untrimmed length.
			if (oldPasswordEdit.getText().toString().trim().length() < 8) {
				errorText.setText(getString(R.string.qiju_hint_password_too_short));
				flag = true;
			} else if (oldPasswordEdit.getText().toString().trim().length() > 20) {
				errorText.setText(getString(R.string.qiju_hint_password_too_long));
				flag = true;
			}
		}

		if (!flag) {
			if (newPasswordEdit.getText().toString().trim().length() < 8) {
				errorText.setText(getString(R.string.qiju_hint_password_too_short));
			} else if (newPasswordEdit.getText().toString().trim().length() > 20) {
				errorText.setText(getString(R.string.qiju_hint_password_too_long));
			} else if (!confirmPasswordEdit.getText().toString().trim()
					.equals(newPasswordEdit.getText().toString().trim())) {
				errorText.setText(getString(R.string.qiju_hint_password_not_consistent));
			} else {
				UIUtils.hideSoftInput(this);// 关闭输入法
				// Exactly one request is sent, chosen by resetType. An unrecognised type only
				// closes the keyboard.
				if (resetType == RESET_PASSWORD) {// 设置密码
					setNewPassword();
				} else if (resetType == MODIFY_PASSWORD) {// 修改密码
					modifyPassword();
				} else if (resetType == FIND_PASSWORD) {// 找回密码
					findPassword();
				}
			}
		}
	}

	/*
	 * 重设密码 包括首次设置密码
	 */
	private void setNewPassword() {
		// Prevents a second submit while the request is pending. Only the error path re-enables
		// it; after success it stays disabled until the timer closes the screen.
		confirmButton.setEnabled(false);
		final BaseProgressDialog progressDialog = BaseProgressDialog.show(
				this, null, getResources().getString(R.string.qiju_hint_loading), false);
		// Sends the logged-in user's id, phone, area and token, together with the smsCode from the
		// intent.
		ContactApi.setPassword(ResetPasswordActivity.this, QijuApp
				.getUserInfo().getUserId(), QijuApp.getUserInfo().getPhone(),
				QijuApp.getUserInfo().getArea(), QijuApp.getUserInfo().getToken(), newPasswordEdit
						.getText().toString().trim(), smsCode,
				new UIUtils.UIResponseCallback2() {

					@Override
					public void uiCallbackError(Context context, String errorCode,
							String extra) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						confirmButton.setEnabled(true);
						// Only code "270" is shown inline in errorText through ErrorMessages. All
						// other failures show the generic toast.
						if (errorCode.equals("270")) {
							errorText.setText(ErrorMessages.getErrorMessage(errorCode));
						} else {
							ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
						}
					}

					@Override
					public void uiCallback(Context context, Object result) {
						onSuccess(context, (Void) result);
					}

					public void onSuccess(Context context, Void result) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						// Marks the password as set on the in-memory user once the server confirms
						// it.
						QijuApp.getUserInfo().setPasswordSet(true);
						ToastManager.show(getResources().getString(R.string.qiju_hint_setting_success), Toast.LENGTH_LONG);
						timer.start();
					}
				});
	}

	/*
	 * 修改密码
	 */
	private void modifyPassword() {
		confirmButton.setEnabled(false);
		final BaseProgressDialog progressDialog = BaseProgressDialog.show(
				ResetPasswordActivity.this, null, getResources().getString(R.string.qiju_hint_loading), false);

		ContactApi.modifyPassword(ResetPasswordActivity.this, QijuApp.getUserInfo().getUserId(), QijuApp
				.getUserInfo().getPhone(), QijuApp.getUserInfo().getArea(), QijuApp.getUserInfo().getToken(),
				oldPasswordEdit.getText().toString().trim(), newPasswordEdit
						.getText().toString().trim(),
				new UIUtils.UIResponseCallback2() {

					@Override
					public void uiCallbackError(Context context, String errorCode,
							String extra) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						confirmButton.setEnabled(true);
						// Codes "269", "267" and "261" are shown inline. Any other code falls back
						// to the toast.
						if (errorCode.equals("269")
								|| errorCode.equals("267")
								|| errorCode.equals("261")) {
							errorText.setText(ErrorMessages.getErrorMessage(errorCode));
						} else {
							ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
						}
					}

					@Override
					public void uiCallback(Context context, Object result) {
						onSuccess(context, (Void) result);
					}

					public void onSuccess(Context context, Void result) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						ToastManager.show(getResources().getString(R.string.qiju_hint_modify_password_success), Toast.LENGTH_LONG);
						timer.start();
					}
				});
	}

	/*
	 * 找回密码
	 */
	private void findPassword() {
		confirmButton.setEnabled(false);
		final BaseProgressDialog progressDialog = BaseProgressDialog.show(
				ResetPasswordActivity.this, null, getResources().getString(R.string.qiju_hint_loading), false);

		// Uses the phone number and area code from the intent rather than the QijuApp user.
		ContactApi.findPassword(ResetPasswordActivity.this, phoneNum, areaCode,
				smsCode, newPasswordEdit.getText().toString().trim(),
				new UIUtils.UIResponseCallback2() {

					@Override
					public void uiCallbackError(Context context, String errorCode,
							String extra) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						confirmButton.setEnabled(true);
						// Codes "207" and "271" both go to the inline error text. Everything else
						// shows the toast.
						if (errorCode.equals("207")) {
							errorText.setText(ErrorMessages.getErrorMessage(errorCode));
						} else if (errorCode.equals("271")) {
							errorText.setText(ErrorMessages.getErrorMessage(errorCode));
						} else {
							ToastManager.show(getString(R.string.qiju_hint_error_try_later), Toast.LENGTH_SHORT);
						}

					}

					@Override
					public void uiCallback(Context context, Object result) {
						onSuccess(context, (Void) result);
					}

					public void onSuccess(Context context, Void result) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						ToastManager.show(getResources().getString(R.string.qiju_hint_find_password_success), Toast.LENGTH_LONG);
						timer.start();
					}
				});
	}

	/**
	 * Every watcher calls this, so any edit removes the previous error message.
	 */
	private void clearError() {
		errorText.setText("");
	}

	/**
	 * Used only for its onFinish, which runs once the two-second delay started by a success
	 * callback has passed.
	 */
	private class RedirectTimer extends CountDownTimer {

		public RedirectTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// Recovery opens PasswordLoginActivity with loginType 0. First-time setting sends the
			// "com.iqiyi.setting.password" broadcast with passwordSetSuccess=true. MODIFY mode
			// does neither and only finishes.
			if (resetType == FIND_PASSWORD) {
				Intent intent = new Intent(ResetPasswordActivity.this, PasswordLoginActivity.class);
				intent.putExtra("loginType", 0);
				ResetPasswordActivity.this.startActivity(intent);
			} else if (resetType == RESET_PASSWORD) {// 重设密码
				Intent intent = new Intent("com.iqiyi.setting.password");
				intent.putExtra("passwordSetSuccess", true);
				sendBroadcast(intent);
			}
			finish();
		}
	}
}
