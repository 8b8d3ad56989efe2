/*
 * Fetches a SIP server URL in the background from the cluster URL given as the first task
 * parameter. Back on the UI thread, it stores the result in preferences under "sipServerUrl" and
 * asks the signal channel to log in. Both phases check SipStatusManager and do nothing while a
 * call is busy or group-busy. The fetched URL passes from the background phase to the UI phase
 * only through the sipServerUrl field.
 */
package com.peldenor.sipjni;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.iqiyi.hydra.api.RTCSignalChannel;
import com.iqiyi.hydra.utils.HttpUtils;
import com.iqiyi.hydra.utils.PPPrefHelper;

import org.bradarex.apprtc.util.LogUtil;

public class SipServerAllocTask extends AsyncTask<String, Void, Integer> {

    private Context context;
    private String sipClusterUrl;
    private String sipServerUrl;
    private RTCSignalChannel channel;

    public SipServerAllocTask(Context context, RTCSignalChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // While busy no request is made, so sipServerUrl keeps its earlier value and onPostExecute
        // decides by its own busy check.
        if(SipStatusManager.getInstance().isBusy()) {
            LogUtil.LogD("Sip", "Sip is busy, cancel fetch url");
        } else {
            LogUtil.LogD("Sip", "SipServerAllocTask: start");

            if(params.length > 0) {
                sipClusterUrl = params[0];
                if(TextUtils.isEmpty(sipClusterUrl)) {
                    // An empty cluster URL ends the task with no request. The Integer result is
                    // null on every path, so the outcome is carried only by sipServerUrl.
                    return null;
                }
            }
            LogUtil.LogD("Sip", "SipServerAllocTask: sipClusterUrl: "+sipClusterUrl);
            sipServerUrl = HttpUtils.doGetRequestForString(sipClusterUrl);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Status is read again here because it can change while the request runs; a call that
        // became busy in the meantime suppresses storing the URL and logging in.
        if(SipStatusManager.getInstance().isBusy()) {
            LogUtil.LogD("Sip", "Sip is busy, cancel fetch url");
        } else {
            if (!TextUtils.isEmpty(sipServerUrl)) {
                LogUtil.LogD("Sip", "SipServerAllocTask: get sip server url " + sipServerUrl);
                PPPrefHelper.putString(context, "sipServerUrl", sipServerUrl);

                if (channel != null) {
                    channel.login();
                }
            } else {
                LogUtil.LogE("Sip", "SipServerAllocTask: get sip server url error");
            }
        }
    }
}
