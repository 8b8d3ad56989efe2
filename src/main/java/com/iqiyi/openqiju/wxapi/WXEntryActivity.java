/*
 * Receives results from the WXAPI SDK. onCreate builds the API object and hands the launching
 * intent to handleIntent with this activity as the handler, which dispatches to onReq or onResp.
 * Requests are ignored; onResp turns the error code into a short toast and then finishes the
 * activity.
 */
package com.iqiyi.openqiju.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		
        api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any code other than the three named ones shows the generic failure message.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			ToastManager.show(getString(R.string.qiju_wechat_auth_deny), Toast.LENGTH_SHORT);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			ToastManager.show(getString(R.string.qiju_wechat_cancel), Toast.LENGTH_SHORT);
			break;
		case BaseResp.ErrCode.ERR_OK:
			ToastManager.show(getString(R.string.qiju_wechat_success), Toast.LENGTH_SHORT);
			break;
		default:
			ToastManager.show(getString(R.string.qiju_wechat_unknown_fail), Toast.LENGTH_SHORT);
			break;
		}
		finish();

	}

}
