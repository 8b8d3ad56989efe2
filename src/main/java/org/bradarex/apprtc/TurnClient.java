/*
 * Resolves the ICE server list for a call and hands it to a TurnListener on the calling thread,
 * before start returns. A configured fixed server comes first. Otherwise an address saved less
 * than 30 seconds ago is reused, and failing that one is requested over HTTP, checked to be an IP
 * address and saved with the time. If fetching fails, any saved address is used whatever its age,
 * and only when none exists is onTurnError called.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.text.TextUtils;

import com.renvaza.api.RtcConfig;
import com.renvaza.common.HttpClient2;
import com.renvaza.common.IpUtils;
import com.renvaza.common.PreferenceUtils;
import com.renvaza.core.log.Logger2;

import java.io.IOException;
import java.util.LinkedList;

import org.webrtc.PeerConnection;

public class TurnClient
{

    public interface TurnListener
    {
        void onTurnReady(SignalingClient.SignalingParameters params);

        void onTurnError(String description);
    }

    private static final String MODULE = "VideoConf";
    private static final String TAG = "TurnRTCClient";

    private final String turnUrl;
    private final TurnListener listener;

    public TurnClient(String turnUrl, TurnListener turnListener)
    {
        this.turnUrl = turnUrl;
        this.listener = turnListener;
    }
    
    /**
     * Every address found becomes a TURN entry with the configured credentials followed by a STUN
     * entry on the same host.
     */
    private LinkedList<PeerConnection.IceServer> fetchIceServers(Context context, String requestUrl) throws IOException {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        
        String fixedIceServer = RtcConfig.getInstance().getFixedTurnServer();
        if(!TextUtils.isEmpty(fixedIceServer)) {
            Logger2.debug(MODULE, TAG, "Request TURN : use fixed server " + fixedIceServer);

            PeerConnection.IceServer turnServer = new PeerConnection.IceServer(
                    "turn:" + fixedIceServer,
                    RtcConfig.getInstance().getTurnUsername(),
                    RtcConfig.getInstance().getTurnPassword());
            iceServers.add(turnServer);

            PeerConnection.IceServer stunServer = new PeerConnection.IceServer("stun:" + fixedIceServer);
            iceServers.add(stunServer);
        } else {
            String savedServer = PreferenceUtils.getString(context, "turnServerUrl", null); // 获取保存的ip
            if (!TextUtils.isEmpty(savedServer)) {
                long saveTimestamp = PreferenceUtils.getLong(context, "turnServerUpdateTime", 0L);
                
                // Milliseconds since the address was saved; for example, 12,000 is below 30,000,
                // so the saved address is reused. A missing timestamp defaults to 0, which makes
                // the age huge, so the server is asked again.
                long savedTime = System.currentTimeMillis() - saveTimestamp;
                if(savedTime < 30 * 1000) {
                    Logger2.debug(MODULE, TAG, "Request TURN : use original server");

                    PeerConnection.IceServer turnServer = new PeerConnection.IceServer(
                            "turn:" + savedServer,
                            RtcConfig.getInstance().getTurnUsername(),
                            RtcConfig.getInstance().getTurnPassword());
                    iceServers.add(turnServer);

                    PeerConnection.IceServer stunServer = new PeerConnection.IceServer("stun:" + savedServer);
                    iceServers.add(stunServer);

                    return iceServers;
                }
            }

            Logger2.debug(MODULE, TAG, "Request TURN from: " + requestUrl);
            // A blocking request on the calling thread; the body is expected to be a bare IP
            // address.
            String res = HttpClient2.get(requestUrl);

            Logger2.debug(MODULE, TAG, "TURN response: " + res);

            // Anything that is not an IPv4 or IPv6 address becomes an IOException, so
            // requestTurnServers falls back to the saved address.
            if (!IpUtils.isIpv4(res) && !IpUtils.isIpv6(res)) {
                throw new IOException("Err response when requesting TURN server from " + requestUrl);
            }
            if (IpUtils.isIpv6(res)) {
                Logger2.debug(MODULE, TAG, "turn ["+ res + "] is ipv6 family.");
                // Brackets an IPv6 literal so its colons cannot be read as a port separator in the
                // turn: and stun: URIs; the bracketed form is what gets saved.
                res = "[" + res + "]";
            }

            // Saves the address and the time together; the timestamp drives the 30-second reuse
            // check above.
            PreferenceUtils.setString(context, "turnServerUrl", res);
            PreferenceUtils.setLong(context, "turnServerUpdateTime", System.currentTimeMillis());

            PeerConnection.IceServer turnServer = new PeerConnection.IceServer(
                    "turn:" + res,
                    RtcConfig.getInstance().getTurnUsername(),
                    RtcConfig.getInstance().getTurnPassword());
            iceServers.add(turnServer);

            PeerConnection.IceServer stunServer = new PeerConnection.IceServer("stun:" + res);
            iceServers.add(stunServer);
        }

        return iceServers;
    }
    
    /**
     * Ends with exactly one listener call, made from the finally block; it is an error only when
     * fetching threw and no address was ever saved.
     */
    private void requestTurnServers(Context context, String url, boolean initiator){
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        LinkedList<PeerConnection.IceServer> servers = new LinkedList<>();

        boolean isNullTurnRequestUrl = false;

        try {
            servers = fetchIceServers(context, url);

            for (PeerConnection.IceServer server : servers) {
                Logger2.debug(MODULE, TAG, "TurnServer: " + server);
                iceServers.add(server);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger2.warn(MODULE, TAG, "TurnServer request failure: " + e.getMessage());

            // Used here without the 30-second age check.
            String savedServer = PreferenceUtils.getString(context, "turnServerUrl", null); // 获取保存的ip
            if (!TextUtils.isEmpty(savedServer)) {
                iceServers.add(new PeerConnection.IceServer("turn:" + savedServer, RtcConfig.getInstance().getTurnUsername(), RtcConfig.getInstance().getTurnPassword()));
                iceServers.add(new PeerConnection.IceServer("stun:" + savedServer));
            } else {
                isNullTurnRequestUrl = true;
            }
        } finally {
            if (isNullTurnRequestUrl) {
                listener.onTurnError("No turn server found.");
            } else {
                // On every success path a fixed STUN entry is appended last, after the fetched or
                // saved servers.
                iceServers.add(new PeerConnection.IceServer("stun:turn.example"));

                listener.onTurnReady(new SignalingClient.SignalingParameters(
                        iceServers, initiator, null));
            }
        }
        
    }

    /**
     * Does the whole lookup, HTTP included, before returning; PeerSignalingClient calls it from
     * inside its executor task.
     */
    public void start(Context context, boolean initiator)
    {
        requestTurnServers(context, turnUrl, initiator);
    }
}
