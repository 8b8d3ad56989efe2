/*
 * Wraps two server calls used by the RTC layer. queryDeviceStatus asks whether this account can
 * take a call. fetchInBackground requests a room for a room id and returns a string from the
 * answer. Both report through ResultCallback together with the Context. The callback runs on
 * different threads: queryDeviceStatus calls it on a new thread it starts, or on the caller's
 * thread when configuration is missing. fetchInBackground calls it on the main thread through
 * AsyncTask's onPostExecute.
 */
package com.renvaza.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.renvaza.config.AccountManager;
import com.renvaza.common.HttpClient2;
import com.renvaza.room.RoomClient;
import com.intel.webrtc.participant.n;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTCConferenceManager {
    /**
     * 描述：查询设备状态
     *
     * @param callback 结果回调
     */
    public static void queryDeviceStatus(final Context context, final ResultCallback<Boolean> callback) {
        Map<String, String> params = new HashMap<>();
        final String appId = RtcConfig.getInstance().getAppId();
        String authCookie = RtcConfig.getInstance().getAuthCookie();
        // With no app id or auth cookie, the error is reported at once on the caller's thread and
        // no request is made.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(authCookie)) {
            callback.onError(context, "HYDRA_PARAM001", "params error");
            return;
        }
        params.put("id", appId);
        params.put("authcookie", authCookie);
        // The id and the auth cookie travel as query parameters on the status URL.
        String url = HttpClient2.buildUrl(RtcConfig.getInstance().getSelfStatusUrl(), params);
        // The full URL carries the auth cookie, so only the base URL is logged.
        Log.i("RTCConferenceManager", "[HTTP] getSelfStatus, URL: " + RtcConfig.getInstance().getSelfStatusUrl());

        final String httpUrl = url;
        Thread httpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking GET on the new thread. An empty or null body is reported as
                // HYDRA_NET001.
                String result = HttpClient2.get(httpUrl);
                if (TextUtils.isEmpty(result)) {
                    callback.onError(context, "HYDRA_NET001", "params error");
                    return;
                }
                try {
                    Log.i("RTCConferenceManager", "[HTTP] getSelfStatus, response: " + result);
                    JSONObject stateObj = new JSONObject(result);
                    int code = stateObj.optInt("code");
                    String message = stateObj.optString("message");
                    // Only code 200 carries a device status. Any other code becomes an error whose
                    // code is that number as a string.
                    if (code == 200) {
                        // The data field is read as text and parsed again. If data is missing,
                        // optString returns "" and the parse throws, so the result is
                        // HYDRA_JSON001.
                        JSONObject data = new JSONObject(stateObj.optString("data"));
                        int status = data.optInt("status");
                        // Status 1 or 0 counts as available right away. Any other status goes on
                        // to the busy-device check.
                        if (status == 1 || status == 0) {
                            callback.onSuccess(context, true);
                            return;
                        }

                        JSONArray busyDeviceIdList = data.optJSONArray("busyDeviceIdList");
                        String deviceId = AccountManager.getInstance().getDeviceId(context);
                        // The device is treated as free only when the busy list holds exactly one
                        // entry equal to this device's id. For example, ["d1"] with own id "d1"
                        // gives true; ["d1","d2"] gives false even though "d1" is included.
                        if (busyDeviceIdList != null && busyDeviceIdList.length() == 1 && deviceId.equals(busyDeviceIdList.get(0))) {
                            Log.i("RTCConferenceManager", "[HTTP] getSelfStatus, busy device is self, ignore");
                            callback.onSuccess(context, true);
                            return;
                        }

                        callback.onSuccess(context, false);
                        return;
                    }
                    // Codes 206 and 210 additionally tell the registered global listener about a
                    // login failure, passing "201" and the server message. The error callback
                    // still runs afterwards.
                    if ((code == 206 || code == 210) && ListenerHolder.getInstance().getListener() != null) {
                        ListenerHolder.getInstance().getListener().onRtcLoginFailure("201", message);
                    }
                    callback.onError(context, String.valueOf(code), message);

                } catch (JSONException e) {
                    // Any JSON failure, including reading the busy list entry, ends up here.
                    callback.onError(context, "HYDRA_JSON001", "json parse error");
                }
            }
        });
        httpThread.start();
    }

    /**
     * @param roomId   roomId
     * @param callback 结果回调
     */
    public static void fetchWithDefaultDuration(Context context, String roomId, ResultCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("reserveDuration", 86400);// 24h
        fetchInBackground(context, roomId, params, callback);
    }

    /**
     * @param roomId   roomId
     * @param params   params
     * @param callback 结果回调
     */
    public static void fetchInBackground(final Context context, final String roomId, final Map<String, Object> params, final ResultCallback<String> callback) {
        // The room id is handed to execute and read back as req[0]; the params map is captured.
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them.
        new AsyncTask<String, Void, n>() {
            @Override
            protected n doInBackground(String... req) {
                return RoomClient.request(req[0], params);
            }

            @Override
            protected void onPostExecute(n result) {
                // A null result from RoomClient is reported as HYDRA_NET001. Otherwise the string
                // taken from the result goes to onSuccess.
                if (result == null) {
                    callback.onError(context, "HYDRA_NET001", "params error");
                    return;
                }
                String meetingNumber = result.a();
                callback.onSuccess(context, meetingNumber);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, roomId);
    }

    /**
     * 描述：回调接口
     *
     * @param <Result> 返回数据类型
     */
    public interface ResultCallback<Result> {
        /**
         * 接口调用成功
         *
         * @param result 返回结果
         */
        public void onSuccess(Context context, Result result);

        /**
         * 接口调用失败
         *
         * @param code    错误码
         * @param message 错误信息
         */
        public void onError(Context context, String code, String message);
    }
}
