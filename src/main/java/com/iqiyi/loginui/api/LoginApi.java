/*
 * Wraps PassportApi requests for sending SMS auth codes, checking login status, logging in and
 * fetching user data. Each method passes an HttpHelper.Callback that maps the ApiResponse onto the
 * caller's callback. Success goes to onResult with a parsed or fixed value, and failure goes to
 * onFailure with the response code and message. Every callback is optional: when it is null, the
 * request still runs and its result is dropped. Parsing of response data is left to
 * LoginJsonParser.
 */
package com.iqiyi.loginui.api;

import android.content.Context;
import android.util.Pair;

import com.iqiyi.loginui.model.LoginInfo;
import com.iqiyi.loginui.model.UserInfo;
import com.iqiyi.loginui.util.InputFocusUtil;
import com.iqiyi.loginui.util.LoginJsonParser;
import com.iqiyi.passportsdk.api.PassportApi;
import com.iqiyi.passportsdk.model.ApiResponse;
import com.iqiyi.passportsdk.network.HttpHelper;

public class LoginApi {

    /**
     * Reports through callback.onResult with 0 on success, or with 1 for a failure whose code is
     * the empty string. Any other failure goes to onFailure with its code and message. For
     * example, a response that fails with a nonempty code reaches onFailure rather than onResult.
     */
    public static void sendAuthCode(final Context context, String phoneNumber, String regionCode, final InputFocusUtil.TwoStepCallback<Integer> callback) {
        PassportApi.requestAuthcodeSecure(context, null, 22,
                phoneNumber,
                1,
                regionCode, null, null, new HttpHelper.Callback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                        if (apiResponse.isSuccess()) {
                            if (callback != null) callback.onResult(context, 0);
                        } else if (apiResponse.getCode().equals("")) {
                            // an empty error code is reported as result 1
                            if (callback != null) callback.onResult(context, 1);
                        } else {
                            if (callback != null) callback.onFailure(context, apiResponse.getCode(), apiResponse.getMsg());
                        }
                    }
                });
    }

    /**
     * Makes the same request as sendAuthCode but also forwards sign to PassportApi. Here success
     * reports 0, and every failure, including one with an empty code, goes to onFailure.
     */
    public static void sendAuthCodeWithSign(final Context context, String phoneNumber, String regionCode, String sign, final InputFocusUtil.TwoStepCallback<Integer> callback) {
        PassportApi.requestAuthcodeSecure(context, null, 22,
                phoneNumber,
                1,
                regionCode, sign, null, new HttpHelper.Callback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                        if (apiResponse.isSuccess()) {
                            if (callback != null) callback.onResult(context, 0);
                        } else {
                            if (callback != null) callback.onFailure(context, apiResponse.getCode(), apiResponse.getMsg());
                        }
                    }
                });
    }

    /**
     * Hands the raw ApiResponse to the callback whether or not it succeeded, so the caller must
     * check isSuccess itself.
     */
    public static void checkLoginStatus(final Context context, final InputFocusUtil.ResultCallback<ApiResponse> callback) {
        PassportApi.requestVcode(context, null, 0L, null, null, new HttpHelper.Callback() {
            @Override
            public void onResult(ApiResponse result) {
                if (callback != null) callback.onResult(context, result);
            }
        });
    }

    /**
     * On success, parses the response data into a LoginInfo. A failure passes the response code
     * and message to onFailure.
     */
    public static void loginByAuthCode(final Context context, String phoneNumber, String regionCode, String authCode, final InputFocusUtil.TwoStepCallback<LoginInfo> callback) {
        PassportApi.cellphoneAuthcodeLogin(context, phoneNumber, regionCode,
                22,
                1,
                authCode,
                new HttpHelper.Callback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {

                        if (apiResponse.isSuccess()) {
                            LoginInfo result = LoginJsonParser.parseLoginInfo(apiResponse.getData());
                            if (callback != null) callback.onResult(context, result);
                        } else {
                            if (callback != null) callback.onFailure(context, apiResponse.getCode(), apiResponse.getMsg());
                        }

                    }
                });
    }

    /**
     * Sends authCookie with the user-info request. On success, parseVipInfo turns the response
     * data into a UserInfo for the callback.
     */
    public static void fetchUserData(final Context context, String authCookie, final InputFocusUtil.TwoStepCallback<UserInfo> callback) {
        PassportApi.getUserInfo(context,
                authCookie,
                null,
                null,
                null,
                null,
                new HttpHelper.Callback() {
            @Override
            public void onResult(ApiResponse apiResponse) {

                if (apiResponse.isSuccess()) {
                    UserInfo result = LoginJsonParser.parseVipInfo(apiResponse.getData());
                    if (callback != null) callback.onResult(context, result);
                } else {
                    if (callback != null) callback.onFailure(context, apiResponse.getCode(), apiResponse.getMsg());
                }
            }
        });
    }

    /**
     * Logs in with phone, token and account, then builds both models from the same response data.
     * The Pair holds the LoginInfo first and the UserInfo second.
     */
    public static void loginWithPhone(final Context context, String regionCode, String phone, String token, String account, final InputFocusUtil.TwoStepCallback<Pair<LoginInfo, UserInfo>> callback) {
        PassportApi.mobilePasswordLogin(context, regionCode, phone, token, account, "", false, null,null, new HttpHelper.Callback() {
            @Override
            public void onResult(ApiResponse apiResponse) {
                if (apiResponse.isSuccess()) {
                    UserInfo data = LoginJsonParser.parseVipInfo(apiResponse.getData());
                    LoginInfo loginInfo = LoginJsonParser.parseLoginInfo(apiResponse.getData());
                    if (callback != null) callback.onResult(context, new Pair<>(loginInfo, data));
                } else {
                    if (callback != null) callback.onFailure(context, apiResponse.getCode(), apiResponse.getMsg());
                }
            }

        });
    }
}
