/*
 * Receives a LoginRequest with account details, or a cancellation.
 */
package com.iqiyi.loginui.listener;

import com.iqiyi.loginui.model.LoginRequest;

public interface AccountListener {

    void onAccountInfo(LoginRequest request);
    void onCancel();

}
