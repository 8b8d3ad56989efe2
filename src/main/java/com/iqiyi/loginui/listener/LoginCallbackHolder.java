/*
 * Keeps one static slot each for the login, profile and account listeners, so that screens and
 * callbacks started elsewhere can reach them. Each setter replaces the previous listener and
 * nothing clears them, so a getter returns null until its setter has run.
 */
package com.iqiyi.loginui.listener;

public class LoginCallbackHolder {
    private static LoginListener loginListener;
    private static UserInfoListener profileListener;
    private static AccountListener accountListener;

    public static void setLoginListener(LoginListener login) {
        loginListener = login;
    }

    public static void setProfileListener(UserInfoListener profile) {
        profileListener = profile;
    }

    public static void setAccountListener(AccountListener profile) {
        accountListener = profile;
    }

    public static LoginListener getLoginListener() {
        return loginListener;
    }

    public static UserInfoListener getProfileListener() {
        return profileListener;
    }

    public static AccountListener getAccountListener() {
        return accountListener;
    }

}
