/*
 * Holds one passport server reply: its code, data, error and message strings, plus either the raw
 * JSON text or a byte payload. Each constructor first sets the string fields to empty strings and
 * items to an empty list, then fills in what its input offers. A missing key or a failed parse
 * therefore leaves "" rather than null. isSuccess and the two captcha checks compare code against
 * fixed strings.
 */
package com.iqiyi.passportsdk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * API 返回结果封装。
 */
@SuppressWarnings("unchecked")
public class ApiResponse {
    
    private String extra;
    private String code;
    private String data;
    private String error;
    private String msg;
    private String version;
    private boolean flag;
    private List<ApiResponse> items;
    private String json;
    private byte[] bytes;
    public int resultType;

    /**
     * 根据 json 字符串构造返回结果。
     */
    public ApiResponse(String text) {
        extra = null;
        code = new String();
        data = new String();
        error = new String();
        msg = new String();
        version = new String();
        items = new ArrayList();
        json = new String();
        bytes = null;
        json = text;
        JSONObject jobj = null;
        // Text that is not a JSON object is logged and leaves every field empty except json, so
        // toString still returns the raw text and isSuccess is false.
        try {
            jobj = new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jobj != null) {
            // optString returns "" for an absent key, which keeps the no-null rule.
            code = jobj.optString("code");
            data = jobj.optString("data");
            error = jobj.optString("error");
            msg = jobj.optString("msg");
            setVersion(jobj.optString("version"));
        }
    }
    
    /**
     * 根据 code 和 msg 字符串构造返回结果。
     */
    public ApiResponse(String codeText, String msgText) {
        extra = null;
        code = new String();
        data = new String();
        error = new String();
        msg = new String();
        version = new String();
        items = new ArrayList();
        json = new String();
        bytes = null;
        code = codeText;
        msg = msgText;
    }
    
    /**
     * Used for binary replies: only code and bytes are set, so toString returns "" and getData
     * stays empty.
     */
    public ApiResponse(String codeText, byte[] data) {
        extra = null;
        code = new String();
        this.data = new String();
        error = new String();
        msg = new String();
        version = new String();
        items = new ArrayList();
        json = new String();
        bytes = null;
        code = codeText;
        bytes = data;
    }

    /**
     * 根据 jobj 构造返回结果。
     */
    public ApiResponse(JSONObject jobj) {
        extra = null;
        code = new String();
        data = new String();
        error = new String();
        msg = new String();
        version = new String();
        items = new ArrayList();
        flag = false;
        json = new String();
        bytes = null;
        if (jobj != null) {
            json = jobj.toString();
            code = jobj.optString("code");
            data = jobj.optString("data");
            error = jobj.optString("error");
            msg = jobj.optString("msg");
            setVersion(jobj.optString("version"));
            // resultType is read only here and defaults to 1 when the key is absent; the other
            // constructors leave it at 0.
            resultType = jobj.optInt("resultType", 1);
        }
    }
    
    /**
     * 获取原始 JSON 字符串。
     */
    @Override
    public String toString() {
        return json;
    }
    
    /**
     * 判断此请求是否成功。
     */
    public boolean isSuccess() {
        // A null code, possible when a constructor is given null, makes this false instead of
        // throwing, because the literal is the receiver.
        return "A00000".equals(code);
    }
    
    /**
     * 判断是否是图片验证码。
     */
    public boolean isBitmapVcode() {
        return "VCODE_BITMAP001".equals(code);
    }
    
    /**
     * 判断是否是文本验证码。
     */
    public boolean isTextVcode() {
        return "VCODE_TEXT001".equals(code);
    }
    
    /**
     * 获取 code 字符串。
     */
    public String getCode() {
        return code;
    }
    
    /**
     * 获取 data 字符串。
     */
    public String getData() {
        return data;
    }
    
    /**
     * 获取 msg 字符串。
     */
    public String getMsg() {
        return msg;
    }

    /**
     * 设置 version 字符串。
     */
    public void setVersion(String string) {
        version = string;
    }

    public byte[] getBytes() {
        return bytes;
    }
    
}
