/*
 * Builds and sends the passport HTTP requests. Each method gathers its arguments and device values
 * from DeviceStorage into a map or Bundle, joins them onto an endpoint with UrlUtils, and hands
 * the result to HttpHelper with a tag and the caller's callback. Device values are read at call
 * time, so they reflect whatever was last stored, for example through PassportApi.saveUserInfo.
 * The map-based calls add a qd_sc signature over the parameters put before it. The password login
 * sends its parameters as a request body instead of a query.
 */
package com.iqiyi.passportsdk.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.iqiyi.passportsdk.network.HttpHelper;
import com.iqiyi.passportsdk.storage.DeviceStorage;
import com.iqiyi.passportsdk.utils.EncoderUtils;
import com.iqiyi.passportsdk.utils.Logger2;
import com.iqiyi.passportsdk.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 请求类。
 */
public class PassportRequests {

    /**
     * The passport server is read through one setting, the system property "passport.server"
     * (scheme://host[:port]): set, it takes the place of the scheme and host of each endpoint below.
     */
    private static String endpoint(String url) {
        String server = System.getProperty("passport.server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /**
     * 手机验证码与文本vcode
     * 
     * @param context context对象
     * @param authCookie auth cookie（可为空）
     * @param requestType 请求类型
     * @param cellphoneNumber 手机号码
     * @param serviceId 业务ID
     * @param areaCode 区域代码
     * @param vcode 验证码（可为空）
     * @param textKey 文本验证码 key（可为空）
     * @param callback 回调接口
     */
    public static void requestAuthcodeSecure(Context context, String authCookie, long requestType,
            String cellphoneNumber, long serviceId, String areaCode, String vcode, String textKey,
            final HttpHelper.Callback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", String.valueOf(requestType));

        // 手机号码
        map.put("cellphoneNumber", EncoderUtils.encryptPassword(cellphoneNumber));
        
        // 验证码
        if (!TextUtils.isEmpty(vcode)) {
            map.put("vcode", vcode);
        }
        
        // auth cookie
        if (!TextUtils.isEmpty(authCookie)) {
            map.put("authcookie", authCookie);
        }
        
        // 业务 ID
        map.put("serviceId", String.valueOf(serviceId));
        map.put("agenttype", DeviceStorage.getAgentType(context));
        map.put("QC005", DeviceStorage.getDeviceId(context));
        map.put("area_code", areaCode);
        if (!TextUtils.isEmpty(textKey)) {
            map.put("textKey", textKey);
        }
        
        // 签名
        map.put("qd_sc", EncoderUtils.signParams(map));
        
        String endpoint = endpoint("https://passport.example/apis/phone/secure_send_cellphone_authcode.action");
        String url = UrlUtils.appendParams(endpoint, map);
        // 只记录接口地址，参数中含有凭据
        Logger2.logInfo("PPHttpAction", "[Passport][HTTP] requestAuthcodeSecure, URL: " + endpoint);
        HttpHelper.requestJson(context, url, "requestAuthcodeSecure", callback);
    }
    
    /**
     * 验证码（包括图片验证码和文本验证码）获取
     * 
     * @param context　context对象
     * @param targetWidth　　验证码图片的大小（ 60~ 240）
     * @param isStatic  static 参数（0 传 "0"，其他传 "1"）
     * @param timestamp    客户端时间戳
     * @param sign  客户端签名
     * @param callback 回调接口
     */
    public static void requestVcode(Context context, Integer targetWidth, Long isStatic, Long timestamp,
            String sign, final HttpHelper.Callback callback) {
        Bundle bundle = new Bundle();
        
        // 验证码宽度
        if (targetWidth != null && targetWidth <= 240 && targetWidth >= 60) {
            bundle.putString("width", String.valueOf(targetWidth));
        }
        
        // 静态或动态化
        if (isStatic != null) {
            bundle.putString("static", isStatic == 0L ? "0" : "1");
        }
        
        // 时间戳
        if (timestamp != null) {
            bundle.putString("timestamp", String.valueOf(timestamp));
        }
        
        // 签名
        if (!TextUtils.isEmpty(sign)) {
            bundle.putString("sign", sign);
        }

        bundle.putString("agenttype", DeviceStorage.getAgentType(context));
        bundle.putString("ptid", DeviceStorage.getPtid(context));
        bundle.putString("QC005", DeviceStorage.getDeviceId(context));
        // The stored device id is sent twice, under QC005 and under device_id.
        bundle.putString("device_id", DeviceStorage.getDeviceId(context));
        bundle.putString("device_name", DeviceStorage.getDeviceName(context));
        
        String url = endpoint("https://passport.example/apis/register/vcode.action");
        url = UrlUtils.appendBundle(url, bundle);
        Logger2.logInfo("PPHttpAction", "[Passport][HTTP] requestVcode, URL: " + url);
        // This captcha request goes through requestRaw, while the other calls use requestJson or
        // requestString.
        HttpHelper.requestRaw(context, url, "requestVcode", callback);
    }

    /**
     * 手机号码验证码登陆。
     * 
     * @param context context对象
     * @param cellphoneNumber　手机号码
     * @param areaCode 电话号码区号
     * @param requestType　请求类型
     * @param serviceId　业务ID
     * @param vcode　验证码
     * @param callback 回调接口
     */
    public static void cellphoneAuthcodeLogin(Context context, String cellphoneNumber, String areaCode,
            long requestType, long serviceId, String vcode, final HttpHelper.Callback callback) {
        Map<String, String> map = new HashMap<String, String>();
        // The verification code travels under the key authCode.
        map.put("cellphoneNumber", cellphoneNumber);
        map.put("area_code", areaCode);
        map.put("requestType", String.valueOf(requestType));
        map.put("serviceId", String.valueOf(serviceId));
        map.put("authCode", vcode);
        map.put("ptid", DeviceStorage.getPtid(context));
        map.put("agenttype", DeviceStorage.getAgentType(context));
        map.put("device_id", DeviceStorage.getDeviceId(context));
        map.put("QC005", DeviceStorage.getDeviceId(context));
        // As in requestAuthcodeSecure, the signature is put last so it is computed over every
        // other parameter.
        map.put("qd_sc", EncoderUtils.signParams(map));
        String endpoint = endpoint("https://passport.example/apis/reglogin/cellphone_authcode_login.action");
        String url = UrlUtils.appendParams(endpoint, map);
        // 只记录接口地址，参数中含有验证码
        Logger2.logInfo("PPHttpAction", "[Passport][HTTP] cellphoneAuthcodeLogin, URL: " + endpoint);
        HttpHelper.requestJson(context, url, "cellphoneAuthcodeLogin", callback);
    }

    /**
     * 获取用户信息
     * 
     * @param context　context对象
     * @param authcookie 认证cookie
     * @param business  业务id
     * @param fields 要获取的字段（可为空）
     * @param dfp  设备指纹
     * @param envTags  环境指纹
     * @param callback 回调接口
     */
    public static void getUserInfo(Context context, String authcookie, Integer business, String fields,
            String dfp, String envTags, final HttpHelper.Callback callback) {
        Bundle bundle = new Bundle();
        // authcookie is put even when null or empty, whereas business, fields, dfp and envinfo are
        // sent only when given.
        bundle.putString("authcookie", authcookie);
        bundle.putString("agenttype", DeviceStorage.getAgentType(context));
        if (business != null) {
            bundle.putString("business", String.valueOf(business));
        }
        bundle.putString("device_id", DeviceStorage.getDeviceId(context));
        bundle.putString("device_name", DeviceStorage.getDeviceName(context));
        if (!TextUtils.isEmpty(fields)) {
            bundle.putString("fields", fields);
        }
        bundle.putString("ptid", DeviceStorage.getPtid(context));
        if (!TextUtils.isEmpty(dfp)) {
            bundle.putString("dfp", dfp);
        }
        if (!TextUtils.isEmpty(envTags)) {
            bundle.putString("envinfo", envTags);
        }
        String endpoint = endpoint("https://passport.example/apis/user/info.action");
        String url = UrlUtils.appendBundle(endpoint, bundle);
        // 只记录接口地址，参数中含有 authcookie
        Logger2.logInfo("PPHttpAction", "[Passport][HTTP][Group] getUserInfo, URL: " + endpoint);
        HttpHelper.requestJson(context, url, "getUserInfo", callback);
    }

    /**
     * 手机密码登录QAPI。
     * 
     * @param context context对象
     * @param email 用户ID（电子邮箱、手机号码）
     * @param areaCode 电话号码区号（可不填）
     * @param passwd 密码
     * @param vcode 验证码（可不填）
     * @param textKey checkExist 参数（可不填）
     * @param isRememberMe 是否记住我
     * @param dfp 设备指纹
     * @param envinfo 环境指纹
     * @param callback 回调接口
     */
    public static void mobilePasswordLogin(Context context, String email, String areaCode, String passwd,
            String vcode, String textKey, boolean isRememberMe, String dfp, String envinfo,
            final HttpHelper.Callback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        // Only the password is encrypted; the email or phone identifier goes as given.
        bundle.putString("passwd", EncoderUtils.encryptPassword(passwd));

        if (!TextUtils.isEmpty(areaCode)) {
            bundle.putString("area_code", areaCode);
        }
        
        if (!TextUtils.isEmpty(vcode)) {
            bundle.putString("vcode", vcode);
        }
        bundle.putString("agenttype", DeviceStorage.getAgentType(context));
        if (!TextUtils.isEmpty(DeviceStorage.getDeviceName(context))) {
            bundle.putString("device_name", DeviceStorage.getDeviceName(context));
        }
        if (!TextUtils.isEmpty(DeviceStorage.getDeviceType(context))) {
            bundle.putString("device_type", DeviceStorage.getDeviceType(context));
        }
        bundle.putString("device_id", DeviceStorage.getDeviceId(context));
        bundle.putString("QC005", DeviceStorage.getDeviceId(context));
        bundle.putString("ptid", DeviceStorage.getPtid(context));

        if (!TextUtils.isEmpty(textKey)) {
            // textKey is sent under the name checkExist.
            bundle.putString("checkExist", textKey);
        }
        
        bundle.putString("isRememberMe", isRememberMe ? "1" : "0");
        // Both fingerprints are sent only when isRememberMe is true; with it false they are
        // dropped even if given.
        if (isRememberMe && !TextUtils.isEmpty(dfp)) {
            bundle.putString("dfp", dfp);
        }
        if (isRememberMe && !TextUtils.isEmpty(envinfo)) {
            bundle.putString("envinfo", envinfo);
        }
        // 参数以请求体发送，去掉开头的分隔符
        String body = "";
        body = UrlUtils.appendBundle(body, bundle);
        body = body.substring(1);
        String url = endpoint("https://passport.example/apis/reglogin/mobile_login.action");
        // 请求体含有密码，不写入日志
        Logger2.logInfo("PPHttpAction", "[Passport][HTTP] mobilePasswordLogin, URL: " + url);
        // The URL carries no query here; every parameter travels in the body passed to
        // requestString.
        HttpHelper.requestString(context, url, body, "mobilePasswordLogin", callback);
    }

}
