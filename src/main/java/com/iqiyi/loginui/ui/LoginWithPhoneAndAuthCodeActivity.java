/*
 * Drives a phone-number login screen. The user picks mainland or Taiwan numbering, requests an SMS
 * auth code, and logs in with the six-digit code. Requesting the code may instead require an image
 * captcha, which is handled in a dialog that resends the SMS request with the typed captcha. A
 * successful login saves the token, fetches user data, passes both results to the listener held by
 * LoginCallbackHolder, and finishes. The area code, the phone number captured at SMS time, the
 * captcha text and a 60-second countdown timer are shared fields that these asynchronous callbacks
 * read and update.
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
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.loginui.R;
import com.iqiyi.loginui.model.UserInfo;
import com.iqiyi.loginui.model.LoginInfo;
import com.iqiyi.loginui.api.LoginApi;
import com.iqiyi.loginui.listener.LoginCallbackHolder;
import com.iqiyi.loginui.util.BitmapUtil;
import com.iqiyi.loginui.util.CarrierUtil;
import com.iqiyi.loginui.util.InputFocusUtil;
import com.iqiyi.loginui.util.PrefsUtil;
import com.iqiyi.loginui.ui.base.BaseActivity;
import com.iqiyi.loginui.ui.dialog.ConfirmDialog;
import com.iqiyi.loginui.ui.dialog.custom.CaptchaDialogView;
import com.iqiyi.loginui.ui.widget.ChoicePopupWindow;
import com.iqiyi.passportsdk.model.ApiResponse;

public class LoginWithPhoneAndAuthCodeActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LoginWithPhoneAndAuthCodeActivity";

	private Button mBtnObtainSms;
	private TextView mTvRegion;
	private TextView mTvAreaCode;
	private EditText mEtPhoneNum;
	private ImageView mIvBack;
	private TextView mTvTitle;
	private Button mBtnLogin;
	private TextView mTvWarning;
	private EditText mEtAuthcode;

	private ChoicePopupWindow mPopupWindow;

	/**
	 * Created in onCreate, started after an SMS is sent and cancelled on login success; its ticks
	 * drive the resend button's label and enabled state.
	 */
	private SmsCountdownTimer mTimer;

	private UserInfo mUserInfo;
	private LoginInfo mLoginInfo; // save login info for callback

	/**
	 * Set to "886" when Taiwan is chosen and reset when mainland is chosen. The auth-code watcher
	 * uses it to decide between 10 and 11 phone digits, and it is passed to every LoginApi call.
	 */
	private String mAreaCode = "";
	/**
	 * Captured only in verifyPhoneNum, so the login and captcha requests use the number as it was
	 * when the SMS was requested, even if the field was edited afterwards.
	 */
	private String mPhoneNum;
	private String mTitle;

	/**
	 * Updated on every keystroke in the captcha dialog and sent as-is when the dialog's button is
	 * pressed.
	 */
	private String mVcode; // 验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView, which writes mTitle into the title view.
		getData();
		initView();
		// 60000 ms in 1000 ms steps gives a one-minute countdown. The timer is built after
		// initView because its callbacks write to mBtnObtainSms.
		mTimer = new SmsCountdownTimer(60000, 1000);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_authcode_login;
	}

	private void getData() {
		mTitle = getIntent().getStringExtra("title");
	}

	private void initView() {
		mBtnObtainSms = (Button) findViewById(R.id.btn_obtain_sms);
		mTvRegion = (TextView) findViewById(R.id.tv_region);
		mTvAreaCode = (TextView) findViewById(R.id.tv_area_code);
		mEtPhoneNum = (EditText) findViewById(R.id.et_phone_num);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mEtAuthcode = (EditText) findViewById(R.id.et_authcode);
		mTvWarning = (TextView) findViewById(R.id.tv_warning);

		mBtnObtainSms.setOnClickListener(this);
		mTvRegion.setOnClickListener(this);
		mEtPhoneNum.setOnClickListener(this);
		mIvBack.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);

		// Both buttons start disabled; only the two text watchers enable them from input.
		mBtnLogin.setEnabled(false);
		mBtnObtainSms.setEnabled(false);
		mEtPhoneNum.addTextChangedListener(mTextWatcherPhone);
		mEtAuthcode.addTextChangedListener(mTextWatcherAuthcode);

		mTvTitle.setText(mTitle);
	}

	private TextWatcher mTextWatcherPhone = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The text is trimmed, so whitespace alone keeps the SMS button disabled. Any
			// non-blank text enables it, and digit checks are left to verifyPhoneNum.
			String phoneNum = s.toString().trim();
			if (phoneNum.length() == 0) {
				mBtnObtainSms.setEnabled(false);
			}
			if (phoneNum.length() > 0) {
				mBtnObtainSms.setEnabled(true);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher mTextWatcherAuthcode = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Login is enabled only for exactly six auth-code characters and a phone length of 10
			// when mAreaCode is "886", otherwise 11. For example, Taiwan with a 10-digit number
			// and "123456" enables it. This runs only when the auth-code text changes, so later
			// phone edits are not re-evaluated here.
			if (s.length() == 6 && mEtPhoneNum.getText().toString().trim().length() == ("886".equals(mAreaCode) ? 10 : 11)) {
				mBtnLogin.setEnabled(true);
			} else {
				mBtnLogin.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_obtain_sms) {
			verifyPhoneNum();
		}
		else if (v.getId() == R.id.tv_region) {
			InputFocusUtil.hideKeyboard(LoginWithPhoneAndAuthCodeActivity.this);
			showPopupWindow();

		} else if (v.getId() == R.id.et_phone_num) {
			InputFocusUtil.showKeyboardDelayed(LoginWithPhoneAndAuthCodeActivity.this, mEtPhoneNum);

		} else if (v.getId() == R.id.iv_back) {
			InputFocusUtil.hideKeyboard(LoginWithPhoneAndAuthCodeActivity.this);
			finish();

		} else if (v.getId() == R.id.btn_login) {
			login();

		}
	}

	private void showPopupWindow() {
		// Index 0 is mainland and 1 is Taiwan, matching the order of the two strings. Each choice
		// updates both labels, mAreaCode and a length filter of 11 or 10, which caps the phone
		// field at the length the auth-code watcher expects.
		mPopupWindow = new ChoicePopupWindow(getApplicationContext(), "", new String[]{
				getResources().getString(R.string.hint_mainland_86),
				getResources().getString(R.string.hint_taiwan_886)},
				new ChoicePopupWindow.OnChoiceClickListener() {
					@Override
					public void onItemClick(Context context, int index) {
						switch (index) {
							case 0:
								mTvRegion.setText(getResources().getString(R.string.hint_mainland));
								mTvAreaCode.setText(getResources().getString(R.string.area_code_mainland));
								mAreaCode = "";
								mEtPhoneNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
								break;
							case 1:
								mTvRegion.setText(getResources().getString(R.string.hint_taiwan));
								mTvAreaCode.setText(getResources().getString(R.string.area_code_taiwan));
								mAreaCode = "886";
								mEtPhoneNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
								break;
							default:
								break;
						}
					}
				});
		// Anchored at the bottom centre of the root layout view.
		mPopupWindow.showAtLocation((View) findViewById(R.id.activity_login), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void login() {
		String authcode = mEtAuthcode.getText().toString();
		// The length is checked again here. On a valid code, the button is disabled and the cursor
		// hidden until the failure path of validateAuthcode restores them.
		if (authcode.length() == 6) {
			mBtnLogin.setEnabled(false);
			showErrorMsg("");
			validateAuthcode(authcode);
			mEtAuthcode.setCursorVisible(false);
		} else {
			mTvWarning.setText(getResources().getString(R.string.hint_need_correct_authcode));
		}
	}

	private void verifyPhoneNum() {
		// Not trimmed here, unlike in the phone watcher.
		mPhoneNum = mEtPhoneNum.getText().toString();
		if (TextUtils.isEmpty(mPhoneNum)) {
			showErrorMsg("手机号码不能为空");
			return;
		}
		// Branches on the displayed area-code label, not on mAreaCode. Each branch requires
		// CarrierUtil.getCarrierType to return the value for that region, and any other label does
		// nothing.
		switch (mTvAreaCode.getText().toString()) {
			case "+86":
				if (CarrierUtil.getCarrierType(mPhoneNum) == 10086) {
					requestAuthcode(mAreaCode, mPhoneNum);
					// Disabled as soon as the request is issued. onFailure re-enables it; on
					// success, the countdown keeps it disabled until onFinish.
					mBtnObtainSms.setEnabled(false);
				} else {
					invalidPhoneNum();
				}
				break;
			case "+886":
				if (CarrierUtil.getCarrierType(mPhoneNum) == 100886) {
					requestAuthcode(mAreaCode, mPhoneNum);
					mBtnObtainSms.setEnabled(false);
				} else {
					invalidPhoneNum();
				}
				break;
			default:
				break;
		}
	}

	private void invalidPhoneNum() {
		showErrorMsg(getResources().getString(R.string.hint_wrong_phone_num));
	}

	private void requestAuthcode(String areaCode, String phoneNum) {
		LoginApi.sendAuthCode(this, phoneNum, areaCode, new InputFocusUtil.TwoStepCallback<Integer>() {
			@Override
			public void onResult(Context context, Integer statCode) {
				// A statCode of 0 means the SMS was sent: focus moves to the auth-code field and
				// the countdown starts. A statCode of 1 opens the captcha dialog. Other values
				// change nothing, so the SMS button stays disabled.
				if (statCode == 0) {
					showErrorMsg("");
					mEtPhoneNum.clearFocus();
					mEtAuthcode.requestFocus();
					mTimer.start();
				} else if (statCode == 1) {
					showVcodeDialog();
				}
			}

			@Override
			public void onFailure(Context context, String code, String msg) {
				// NETWORK001 is mapped to the localized network error text; any other failure
				// shows the server message.
				if ("NETWORK001".equals(code)) {
					showErrorMsg(getResources().getString(R.string.network_err));
				} else {
					showErrorMsg(msg);
				}
				mBtnObtainSms.setEnabled(true);
			}
		});
	}

	// 重新获取验证码
	private void requestAuthcodeWithVcode(String areaCode, String phoneNum, String vcode,
	                                      final InputFocusUtil.ActionCallback callback) {
		// Only statCode 0 reaches the callback's onDone. A network failure is written to the
		// screen's warning line instead of the callback, so the dialog stays open.
		LoginApi.sendAuthCodeWithSign(this, phoneNum, areaCode, vcode,
				new InputFocusUtil.TwoStepCallback<Integer>() {
			@Override
			public void onResult(Context context, Integer statCode) {
				if (statCode == 0) {
					callback.onDone();
				}
			}

			@Override
			public void onFailure(Context context, String code, String msg) {
				if ("NETWORK001".equals(code)) {
					showErrorMsg(getResources().getString(R.string.network_err));
				} else {
					callback.onError(code, msg);
				}
			}
		});
	}

	// 请求图片验证码
	private void requestVcode(final int width, final int height, final InputFocusUtil.ImageLoadCallback callback) {
		// Fetches the captcha through checkLoginStatus. Bitmap responses are decoded, sampled to
		// the requested size and delivered as a drawable; text responses go to onLoadError;
		// anything else shows the network error.
		LoginApi.checkLoginStatus(this, new InputFocusUtil.ResultCallback<ApiResponse>() {
			@Override
			public void onResult(Context context, ApiResponse apiResponse) {
				if (apiResponse.isBitmapVcode()) {
					Bitmap bitmap = BitmapUtil.decodeSampledBitmap(apiResponse.getBytes(), width, height);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
					callback.onImageLoaded(bitmapDrawable);
				} else if (apiResponse.isTextVcode()) {
					callback.onLoadError(apiResponse.getMsg());
				} else {
					showErrorMsg(getResources().getString(R.string.network_err));
				}
			}
		});
	}

	// display vcode dialog
	private void showVcodeDialog() {
		// Every nested callback below captures this same view, so refreshes and retries replace
		// its image in place.
		final CaptchaDialogView captchaDialogView = new CaptchaDialogView(LoginWithPhoneAndAuthCodeActivity.this);
		captchaDialogView.setInputListener(new CaptchaDialogView.OnCaptchaInputListener() {
			@Override
			public void onInputChanged(String vcode) {
				mVcode = vcode;
			}
		});
		captchaDialogView.setOnRefreshListener(new CaptchaDialogView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestVcode(
						captchaDialogView.getImageCaptcha().getWidth(),
						captchaDialogView.getImageCaptcha().getHeight(),
						new InputFocusUtil.ImageLoadCallback() {
							@Override
							public void onImageLoaded(Drawable drawable) {
								captchaDialogView.setImageView(drawable);
								captchaDialogView.clearAlert();
							}

							@Override
							public void onLoadError(String err) {
							}
						});
			}
		});
		// Loads the first captcha image before the dialog is shown; the refresh listener repeats
		// the same request on demand.
		requestVcode(
				captchaDialogView.getImageCaptcha().getWidth(),
				captchaDialogView.getImageCaptcha().getHeight(),
				new InputFocusUtil.ImageLoadCallback() {
					@Override
					public void onImageLoaded(Drawable drawable) {
						captchaDialogView.setImageView(drawable);
						captchaDialogView.clearAlert();
					}

					@Override
					public void onLoadError(String err) {
					}
				});
		// The dialog is not cancelable, so it closes only through its close button or the
		// callbacks that cancel it. The single button sends mVcode with the stored area code and
		// phone number.
		new ConfirmDialog.Builder(LoginWithPhoneAndAuthCodeActivity.this)
				.setCustomView(captchaDialogView)
				.setTitle(getString(R.string.need_vcode_err))
				.setShowCloseButton(true)
				.setCancelable(false)
				.setSingleButton(
						getResources().getString(R.string.hint_login_2),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestAuthcodeWithVcode(mAreaCode, mPhoneNum, mVcode,
										new InputFocusUtil.ActionCallback() {
									@Override
									public void onDone() {
										// Success closes the dialog and starts the countdown, the
										// same as the plain SMS path.
										dialog.cancel();
										mTimer.start();
									}

									@Override
									public void onError(String code, String msg) {
										// One code value closes the dialog and moves the message
										// to the screen's warning line. Any other code keeps the
										// dialog open, loads a fresh image, shows the message as
										// an alert, clears the typed captcha and reopens the
										// keyboard.
										if ("".equalsIgnoreCase(code)) {
											dialog.cancel();
											showErrorMsg(msg);
										} else {
											requestVcode(
													captchaDialogView.getImageCaptcha().getWidth(),
													captchaDialogView.getImageCaptcha().getHeight(),
													new InputFocusUtil.ImageLoadCallback() {
														@Override
														public void onImageLoaded(Drawable drawable) {
															captchaDialogView.setImageView(drawable);
														}

														@Override
														public void onLoadError(String err) {
														}
													});
											captchaDialogView.setAlert(msg);
											captchaDialogView.clearInput();
											InputFocusUtil.showKeyboardDelayed(LoginWithPhoneAndAuthCodeActivity.this,
													captchaDialogView.getEditHide());
										}
									}
								});
							}
						}
				)
				.create().show();
		// Requested after show() so the delayed keyboard targets the dialog's input field.
		InputFocusUtil.showKeyboardDelayed(LoginWithPhoneAndAuthCodeActivity.this, captchaDialogView.getEditHide());
	}

	private void showErrorMsg(String msg) {
		mTvWarning.setText(msg);
	}

	private void validateAuthcode(String authcode) {
		// Uses mPhoneNum from verifyPhoneNum together with the current mAreaCode.
		LoginApi.loginByAuthCode(this, mPhoneNum, mAreaCode, authcode, new InputFocusUtil.TwoStepCallback<LoginInfo>() {
			@Override
			public void onResult(Context context, LoginInfo loginInfo) {
				// mLoginInfo is set before requesting user data because the user-info success
				// callback reads it when notifying the listener. The timer is cancelled because
				// the screen is about to finish.
				PrefsUtil.saveAuthCookie(context, loginInfo.getToken());
				LoginWithPhoneAndAuthCodeActivity.this.mLoginInfo = loginInfo;
				mTimer.cancel();
				InputFocusUtil.hideKeyboard(context);
				requestUserInfo(loginInfo.getToken());
			}

			@Override
			public void onFailure(Context context, String code, String msg) {
				// Clearing the code also fires the auth-code watcher, which disables the login
				// button again until six characters are retyped. The cursor hidden in login() is
				// restored.
				mBtnLogin.setEnabled(true);
				mEtAuthcode.setText("");
				mEtAuthcode.setCursorVisible(true);
				if ("NETWORK001".equals(code)) {
					showErrorMsg(getResources().getString(R.string.network_err));
				} else {
					showErrorMsg(msg);
				}
			}
		});
	}

	private void requestUserInfo(String token) {
		LoginApi.fetchUserData(this, token, new InputFocusUtil.TwoStepCallback<UserInfo>() {
			@Override
			public void onResult(Context context, UserInfo userInfo) {
				// The listener is optional; the activity finishes after success whether or not one
				// is registered.
				LoginWithPhoneAndAuthCodeActivity.this.mUserInfo = userInfo;
				if (LoginCallbackHolder.getLoginListener() != null) {
					LoginCallbackHolder.getLoginListener().onLoginSuccess(LoginWithPhoneAndAuthCodeActivity.this.mLoginInfo,
							LoginWithPhoneAndAuthCodeActivity.this.mUserInfo);
				}
				finish();
			}

			@Override
			public void onFailure(Context context, String code, String msg) {
				// On failure, the activity stays open and the token saved in validateAuthcode is
				// not cleared here. A registered listener receives onLoginFailure.
				if ("NETWORK001".equals(code)) {
					showErrorMsg(getResources().getString(R.string.network_err));
				} else {
					showErrorMsg(msg);
				}
				if (LoginCallbackHolder.getLoginListener() != null) {
					LoginCallbackHolder.getLoginListener().onLoginFailure(code, msg);
				}
			}
		});
	}

	/**
	 * Locks the SMS button during the countdown. Each tick disables it and shows the remaining
	 * whole seconds; onFinish re-enables it with the resend label and the enabled colour.
	 */
	class SmsCountdownTimer extends CountDownTimer {

		public SmsCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mBtnObtainSms.setEnabled(true);
			mBtnObtainSms.setTextColor(getResources().getColor(R.color.bg_green_obtain_sms_enable));
			mBtnObtainSms.setText(getResources().getString(R.string.resend_sms_to));
			mBtnObtainSms.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59400 ms left shows "59".
			String sec = String.valueOf(millisUntilFinished / 1000);
			mBtnObtainSms.setEnabled(false);
			mBtnObtainSms.setTextColor(getResources().getColor(R.color.bg_green_obtain_sms_disable));
			mBtnObtainSms.setText(String.format(getResources().getString(R.string.resend_sms_wait), sec));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
