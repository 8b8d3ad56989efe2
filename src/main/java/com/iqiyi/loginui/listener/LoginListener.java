/*
 * Receives both parsed models on login success, or the failure code and message.
 */
package com.iqiyi.loginui.listener;

import com.iqiyi.loginui.model.LoginInfo;
import com.iqiyi.loginui.model.UserInfo;

public interface LoginListener {

    void onLoginSuccess(LoginInfo loginInfo, UserInfo userInfo);

    void onLoginFailure(String code, String msg);

}
