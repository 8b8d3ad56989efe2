/*
 * Entry points that start login flows. startPassportLogin only stores account details through
 * PassportApi. startAuthCodeLogin and startProfileLogin first park their listener in
 * LoginCallbackHolder, then open the auth-code screen or fetch user data. The result therefore
 * reaches whichever listener the holder has at that moment.
 */
package com.iqiyi.loginui.launcher;

import android.content.Context;
import android.content.Intent;

import com.iqiyi.loginui.model.UserInfo;
import com.iqiyi.loginui.api.LoginApi;
import com.iqiyi.loginui.listener.LoginCallbackHolder;
import com.iqiyi.loginui.listener.LoginListener;
import com.iqiyi.loginui.listener.UserInfoListener;
import com.iqiyi.loginui.ui.LoginWithPhoneAndAuthCodeActivity;
import com.iqiyi.loginui.util.InputFocusUtil;
import com.iqiyi.passportsdk.api.PassportApi;

public class LoginLauncher {

    public static void startPassportLogin(Context context, String callback, String accountId, String phone, String passportId, String areaCode) {
        PassportApi.saveUserInfo(context, callback, accountId, phone, passportId, areaCode);
    }

    public static void startAuthCodeLogin(Context context, String topTitle, LoginListener login) {
        // The listener is stored statically because only the title travels in the Intent, under
        // the "title" extra.
        LoginCallbackHolder.setLoginListener(login);
        Intent intent = new Intent(context, LoginWithPhoneAndAuthCodeActivity.class);
        intent.putExtra("title", topTitle);
        context.startActivity(intent);
    }

    public static void startProfileLogin(Context context, String topTitle, final UserInfoListener profile) {
        LoginCallbackHolder.setProfileListener(profile);
        // topTitle is sent as the auth cookie. Both outcomes go to the listener read back from the
        // holder, which must be non-null when the response arrives.
        LoginApi.fetchUserData(context, topTitle, new InputFocusUtil.TwoStepCallback<UserInfo>() {
            @Override
            public void onResult(Context result, UserInfo userInfo) {
                LoginCallbackHolder.getProfileListener().onUserInfoReceived(userInfo);
            }

            @Override
            public void onFailure(Context errorMessage, String code, String request) {
                LoginCallbackHolder.getProfileListener().onUserInfoFailed();
            }
        });
    }

}
