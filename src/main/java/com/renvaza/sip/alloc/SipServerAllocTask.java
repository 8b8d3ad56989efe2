/*
 * Finds the SIP server address in the background, then saves it on the UI thread and asks the
 * SipClient to reconnect. doInBackground may wait first, then fetches the address over HTTP from a
 * cluster URL or falls back to the one saved under "sipServerUrl". onPostExecute accepts the
 * result only if it is an IP address. resolvedServer carries the value between the two phases, and
 * clusterUrl also decides acceptance in disaster mode.
 */
package com.renvaza.sip.alloc;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renvaza.core.log.Logger2;
import com.renvaza.sip.SipClient;
import com.renvaza.sip.SipStatusManager;
import com.renvaza.common.HttpClient2;
import com.renvaza.common.IpUtils;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.common.ServerOverride;

public class SipServerAllocTask extends AsyncTask<String, Integer, Integer> {

    /* 当前应用上下文*/
    private Context context;

    /* SIP客户端*/
    private SipClient callback;

    /* 是否需要进行首次延时*/
    private boolean needFirstDelay;

    private String resolvedServer;
    private String clusterUrl;

    public SipServerAllocTask(Context context, SipClient callback, boolean needFirstDelay) {
        this.context = context;
        this.callback = callback;
        this.needFirstDelay = needFirstDelay;
    }

    @Override
    protected Integer doInBackground(String... params) {
        String serverIp;
        // 需要首次延时且已保存过服务器地址时，延时 5 秒
        if(needFirstDelay) {
            String serverUrl = PreferenceUtils.getString(context, "sipServerUrl", null);
            if(!TextUtils.isEmpty(serverUrl)) {
                Logger2.debug("Sip", "SipServerAllocTask", "first sleep");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // While SIP reports busy, the saved address is reused and the cluster is not queried.
        if(false == SipStatusManager.getInstance().isBusy()) {
            // With no parameters, the else branch requests whatever clusterUrl already holds,
            // which is null for a new task.
            if (params.length > 0) {
                clusterUrl = params[0];
                Logger2.info("Sip", "SipServerAllocTask", "sip cluster : " + clusterUrl);
                // An empty cluster URL means no HTTP lookup; the saved address is used instead and
                // may be null.
                if (TextUtils.isEmpty(clusterUrl))
                    serverIp = PreferenceUtils.getString(context, "sipServerUrl", null);
                else
                    serverIp = HttpClient2.get(clusterUrl);
            } else
                serverIp = HttpClient2.get(clusterUrl);
        }
        else {
            Logger2.warn("Sip", "SipServerAllocTask", "Sip is busy, use original server");
            serverIp = PreferenceUtils.getString(context, "sipServerUrl", null);
        }
        resolvedServer = serverIp;
        // The return value is unused; onPostExecute reads resolvedServer instead.
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (TextUtils.isEmpty(resolvedServer)) {
            Logger2.error("Sip", "SipServerAllocTask", "get sip server ip is null");
            return;
        }

        // trim removes surrounding whitespace, including a trailing newline in the HTTP body,
        // before the IP check.
        resolvedServer = resolvedServer.trim().replace("\r|\n", "");
        // A value that is not an IP address is logged and dropped, leaving the saved address
        // unchanged.
        if (IpUtils.isIpAddress(resolvedServer)) {
            Logger2.info("Sip", "SipServerAllocTask", "get sip server ip " + resolvedServer);
            // 保存新的服务器地址并重新连接
            if(null != callback) {
                // In disaster mode only an address from the disaster-recovery cluster URL (after
                // ServerOverride mapping) is saved; outside disaster mode any valid address is
                // saved and a reconnect follows. With a null callback nothing is saved.
                if(!callback.isDisasterMode() || TextUtils.equals(clusterUrl, ServerOverride.url("http://sipclusterdis.example/SipIpServer/getIp"))) {
                    PreferenceUtils.setString(context, "sipServerUrl", resolvedServer);
                    callback.reconnect();
                } else {
                    Logger2.warn("Sip", "SipServerAllocTask", "ignore " + resolvedServer + " : disaster recovery");
                }
            }
        } else {
            Logger2.error("Sip", "SipServerAllocTask", "get sip server ip isn't IP");
        }
    }
}
