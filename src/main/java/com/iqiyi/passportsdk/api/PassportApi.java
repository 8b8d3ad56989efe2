package com.iqiyi.passportsdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.passportsdk.model.PassportRequests;
import com.iqiyi.passportsdk.network.HttpHelper;
import com.iqiyi.passportsdk.storage.DeviceStorage;

/**
 * API 接口。
 */
public class PassportApi {

    /**
     * 保存设备信息。
     * 
     * @param context context对象
     * @param deviceId 设备id
     * @param agentType agenttype
     * @param ptid ptid
     * @param deviceName 设备名称（可为空）
     * @param deviceType 设备类型（可为空）
     */
    public static void saveUserInfo(Context context, String deviceId, String agentType, String ptid, String deviceName, String deviceType) {
        // The id, agent type and ptid are always overwritten. They are sent with every passport
        // request below.
        DeviceStorage.setDeviceId(context, deviceId);
        DeviceStorage.setAgentType(context, agentType);
        DeviceStorage.setPtid(context, ptid);
        // Empty names and types are skipped so a previously stored value survives.
        if (!TextUtils.isEmpty(deviceName)) {
            DeviceStorage.setDeviceName(context, deviceName);
        }
        if (!TextUtils.isEmpty(deviceType)) {
            DeviceStorage.setDeviceType(context, deviceType);
        }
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
        // Pure pass-through, and the phone number is encrypted further down.
        PassportRequests.requestAuthcodeSecure(context, authCookie, requestType, cellphoneNumber,
                serviceId, areaCode, vcode, textKey, callback);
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
        // A width outside 60–240 is dropped by the request layer instead of being rejected.
        PassportRequests.requestVcode(context, targetWidth, isStatic, timestamp, sign, callback);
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
        // The auth code travels in the query string, and only the endpoint is logged.
        PassportRequests.cellphoneAuthcodeLogin(context, cellphoneNumber, areaCode, requestType,
                serviceId, vcode, callback);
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
        // dfp and envinfo are only sent when isRememberMe is true.
        PassportRequests.mobilePasswordLogin(context, email, areaCode, passwd, vcode, textKey, isRememberMe, dfp, envinfo, callback);
    }
    
    /**
     * 获取用户信息
     * 
     * @param context　context对象
     * @param authcookie 认证
     * @param business  业务id
     * @param fields 要获取的字段（可为空）
     * @param dfp  设备指纹
     * @param envTags  环境指纹
     * @param callback 回调接口
     */
    public static void getUserInfo(Context context, String authcookie, Integer business, String fields,
            String dfp, String envTags, final HttpHelper.Callback callback) {
        // An empty fields value is omitted, so the server decides which fields to return.
        PassportRequests.getUserInfo(context, authcookie, business, fields, dfp, envTags, callback);
    }

}
