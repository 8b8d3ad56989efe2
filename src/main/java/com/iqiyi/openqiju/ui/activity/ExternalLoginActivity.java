/*
 * Confirms on the phone a login request from a desktop client identified by the tokenCode, mac and
 * os intent extras, and reports the outcome to the caller through result codes. The os extra,
 * defaulting to OS_TYPE_WINDOWS, only chooses the platform name shown in the hint. The login
 * button sends the token, MAC, the current user's credentials and the device ID to
 * ContactApi.allowQrCodeLogin. Success sets RESULT_CODE_TOKEN_LOGIN, while failure or cancel sets
 * RESULT_CODE_CANCEL_TOKEN_LOGIN, and each of these finishes the screen.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ExternalLoginActivity extends BaseActivity implements View.OnClickListener {

	private Button mLogin;
	private TextView mCancel;
	private TextView mOSHint;

	public static final int RESULT_CODE_CANCEL_TOKEN_LOGIN = 11;
	public static final int RESULT_CODE_TOKEN_LOGIN = 10;

	/**
	 * Values accepted in the os extra; any other value keeps the default name "Windows".
	 */
	public static final int OS_TYPE_WINDOWS = 4;
	public static final int OS_TYPE_MAC = 5;
	public static final int OS_TYPE_LINUX = 6;

	private String mMac;
	private int mOsType;
	private String mTokenCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_external_login);
		
		// The string extras are null when absent and are passed unchanged to the login request.
		mTokenCode = getIntent().getStringExtra("tokenCode");
		mMac = getIntent().getStringExtra("mac");
		mOsType = getIntent().getIntExtra("os", OS_TYPE_WINDOWS);
		bindViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	
	}

	private void bindViews() {
		TextView back = (TextView) findViewById(R.id.tv_back);
		TextView title = (TextView) findViewById(R.id.tv_title);
		TextView menu = (TextView) findViewById(R.id.tv_menu);

		mLogin = (Button) findViewById(R.id.btn_login);
		mCancel = (TextView) findViewById(R.id.tv_cancel_login);
		mOSHint = (TextView) findViewById(R.id.tv_os_login_hint);

		title.setText("");
		menu.setText("");

		title.setVisibility(View.GONE);
		menu.setVisibility(View.GONE);

		back.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		String os = "Windows";
		switch (mOsType) {
		case OS_TYPE_WINDOWS:
			os = "Windows";
			break;
		case OS_TYPE_MAC:
			os = "Mac";
			break;
		case OS_TYPE_LINUX:
			os = "Linux";
			break;
		default:
			break;
		}
		mOSHint.setText(String.format(getString(R.string.qiju_text_pc_login), os));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			tokenLogin(mTokenCode, mMac);
			break;
		case R.id.tv_cancel_login:
            this.setResult(RESULT_CODE_CANCEL_TOKEN_LOGIN);
            this.finish();
			break;
		case R.id.tv_back:
			// Back finishes without setResult, so the caller gets Android's default
			// RESULT_CANCELED rather than either custom code.
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * PC客户端扫码成功后调用首页登录接口
	 */
	private void tokenLogin(String tokenCode, String mac) {

		// The request carries the stored user's ID and auth cookie, so a signed-in user is
		// required.
		ContactApi.allowQrCodeLogin(this, QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getAuthCookie(), mac, tokenCode,
				QijuApp.getDeviceId_2(), new UIUtils.UIResponseCallback2() {

					@Override
					public void uiCallback(Context context, Object result) {
						// The String result is cast but otherwise unused; only success versus
						// error decides the outcome.
						handleLoginResult(context, (String) result);

					}

					public void handleLoginResult(Context context, String result) {

						Toast.makeText(
								getApplicationContext(),
								getString(R.string.qiju_hint_login_success),
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_CODE_TOKEN_LOGIN);
						finish();
					}

					@Override
					public void uiCallbackError(Context context,
							String errorCode, String errorMsg) {
						// ErrorMessages turns the error code into text, which is inserted into the
						// failure string before the screen closes with the cancel code.
						String desc = String.format(
								getString(R.string.qiju_hint_login_failure),
								ErrorMessages.getErrorMessage(errorCode));
						Toast.makeText(getApplicationContext(), desc,
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_CODE_CANCEL_TOKEN_LOGIN);
						finish();
					}
				});
	}

	@Override
	protected List<String> getCancelledRequestTag() {
		List<String> tag = new ArrayList<String>();
		tag.add("allowQrCodeLogin");
		return tag;
	}
}
