/*
 * Receives fetched user info, or a bare signal that fetching failed.
 */
package com.iqiyi.loginui.listener;

import com.iqiyi.loginui.model.UserInfo;

public interface UserInfoListener {

    void onUserInfoReceived(UserInfo info);

    void onUserInfoFailed();

}
