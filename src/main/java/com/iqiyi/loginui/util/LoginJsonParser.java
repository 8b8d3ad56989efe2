/*
 * Turns JSON response strings into login and VIP model objects, reading fields with opt getters so
 * that missing keys give defaults instead of errors. Malformed JSON has its stack trace printed
 * and is reported as null.
 */
package com.iqiyi.loginui.util;

import com.iqiyi.loginui.model.LoginInfo;
import com.iqiyi.loginui.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJsonParser {
    public static LoginInfo parseLoginInfo(String jsonStr){
        LoginInfo loginInfo = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            loginInfo = new LoginInfo();
            loginInfo.setAuthCookie(json.optString("authcookie"));
            // A missing or non-boolean isNewUser reads as false.
            loginInfo.setNewUser(json.optBoolean("isNewUser"));
            loginInfo.setToken(json.optString("token"));
            // The login time is the device clock at parse time, not a value from the response.
            loginInfo.setLoginTime(System.currentTimeMillis());
            return loginInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static UserInfo parseVipInfo(String jsonStr){
        try {
            JSONObject json = new JSONObject(jsonStr);
            String qiyi_vip_info = json.optString("qiyi_vip_info");
            String pps_vip_info = json.optString("pps_vip_info");
            String userinfo = json.optString("userinfo");
            String level_info = json.optString("level_info");
            // Each section is kept as its unparsed text, and absent keys arrive as empty strings.
            UserInfo userInfo = new UserInfo(qiyi_vip_info,pps_vip_info,userinfo,level_info);
            return userInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
