/*
 * Fetches a TURN server address as the plain body of a URL on a background thread. On the main
 * thread it checks the address as IPv4 or IPv6 and stores it with the time of the update. The
 * address passes between the two steps through serverAddress.
 */
package com.renvaza.turn;

import android.content.Context;
import android.os.AsyncTask;

import com.renvaza.common.HttpClient2;
import com.renvaza.common.IpUtils;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.core.log.Logger2;

public class TurnServerAllocTask extends AsyncTask<String, Integer, Integer> {
    private Context context;
    private String serverAddress;

    public TurnServerAllocTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        // Only the first URL is used; with none, serverAddress stays null for onPostExecute.
        if (urls.length > 0) {
            String url = urls[0];
            Logger2.debug("Sip", "TurnServerAllocTask", "request url: " + url);
            this.serverAddress = HttpClient2.get(url);
        } else {
            Logger2.debug("Sip", "TurnServerAllocTask", "request url is null");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // IPv6 literals are wrapped in square brackets, the form a URL needs when a port follows
        // the host.
        if (IpUtils.isIpv6(this.serverAddress)) {
            this.serverAddress = "[" + this.serverAddress + "]";
            Logger2.debug("Sip", "TurnServerAllocTask", "ipv6 result: " + this.serverAddress);
        } else if (IpUtils.isIpv4(this.serverAddress)) {
            Logger2.debug("Sip", "TurnServerAllocTask", "ipv4 result: " + this.serverAddress);
        } else {
            // Anything else is logged and not stored, so any previous address and its timestamp
            // remain.
            Logger2.warn("Sip", "TurnServerAllocTask", "request error: " + this.serverAddress);
            return;
        }

        PreferenceUtils.setString(context, "turnServerUrl", this.serverAddress);
        PreferenceUtils.setLong(context, "turnServerUpdateTime", System.currentTimeMillis());
    }
}
