/*
 * Plain value holding token, userId, phone and region. Only token and userId can be read back, and
 * the no-argument constructor leaves all four null.
 */
package com.iqiyi.loginui.model;

public class LoginRequest {
    private String token;
    private String userId;
    private String phone;
    private String region;

    public LoginRequest() {
    }

    public LoginRequest(String token, String userId, String phone, String region) {
        this.token = token;
        this.userId = userId;
        this.phone = phone;
        this.region = region;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

}
