/*
 * Fetches the disaster switch state over HTTP on a background thread and hands a Boolean to the
 * callback on the main thread. doInBackground calls fetchSwitchData, and onPostExecute passes its
 * result to dispatchResult.
 */
package com.renvaza.disaster;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.renvaza.core.callback.Callback;
import com.renvaza.common.HttpClient2;
import com.renvaza.common.ServerOverride;
import com.renvaza.config.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

// Asks the switch service whether disaster mode is switched on (result == 1)
public class DisasterRecoveryTask extends AsyncTask<String, Object, Boolean> {
    private Callback<Boolean> callback = null;

    public DisasterRecoveryTask(Callback<Boolean> callback) {
        this.callback = callback;
    }

    protected Boolean fetchSwitchData(String... params) {
        String url;
        // When an app id is set, it is appended unencoded after the string that ServerOverride.url
        // returns for the query form.
        if (TextUtils.isEmpty(AccountManager.getInstance().getAppId())) {
            url = ServerOverride.url("http://switch.example:9080/get_switch_data.html");
        } else {
            url = ServerOverride.url("http://switch.example:9080/get_switch_data.html?appid=") + AccountManager.getInstance().getAppId();
        }
        Log.d("DisasterRecoveryTask", "request url = " + url);
        String response = HttpClient2.get(url);
        Log.d("DisasterRecoveryTask", "request result = " + response);
        // An empty result, which HttpClient2 gives on a network failure or a non-2xx status,
        // counts as switched off.
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            // The data field holds JSON as a string, so it is parsed twice. For example,
            // {"data":"{\"result\":1}"} gives true, while a missing result field reads as 0 and
            // gives false.
            int result = new JSONObject(new JSONObject(response).optString("data")).optInt("result");
            Log.d("DisasterRecoveryTask", "request hydraSwitch = " + result);
            return result == 1;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void dispatchResult(Boolean result) {
        // With a null callback the result is dropped.
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return fetchSwitchData(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dispatchResult(result);
    }
}
