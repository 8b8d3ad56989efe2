/*
 * Wraps one server answer, or one local error, as a string code, a message and data; isSuccess
 * compares the code with "200".
 */
package com.iqiyi.openqiju.http;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One answer of the conference server: {"code":200,"message":"...","data":...}, or a local
 * error code (NETWORK001, ERROR001) with the error text.
 */
public class HttpResult {
    public static final String SUCCESS_CODE = "200";

    private String code;
    private String msg;
    private String data;

    public HttpResult(JSONObject json) {
        // optString gives "" for a missing key and turns a numeric 200 into "200", so isSuccess
        // still matches.
        this.code = json.optString("code");
        this.msg = json.optString("message");
        this.data = json.optString("data");
    }

    /**
     * A bare array answer counts as success, with the array's JSON text as its data.
     */
    public HttpResult(JSONArray json) {
        this.code = SUCCESS_CODE;
        this.msg = "";
        this.data = json.toString();
    }

    public HttpResult(String code, String msg) {
        // Data stays null for results built this way.
        this.code = code;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
