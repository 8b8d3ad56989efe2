package com.iqiyi.openqiju.sip;

import com.iqiyi.openqiju.manager.SignalChannelManager;
import com.renvaza.c.Endpoint;
import com.renvaza.c.Peer;
import com.renvaza.sip.SipStatusManager.SipStatus;

import org.json.JSONObject;

/**
 * Asks a peer for its SIP status through the signalling channel (a "status" query, which the
 * peer's MainService answers with "idle" or "busy", echoing the query id, here the peer's uid) and
 * tells the listener the answer; a peer that does not answer stays offline.
 */
public class SipStatusManager {

    /**
     * Created lazily under the class lock. There is only one query at a time: startQuery replaces
     * the listener and uid of any earlier one.
     */
    private static SipStatusManager sInstance;
    private SipStatusListener mListener;
    private String mPeerUid;

    public static synchronized SipStatusManager getInstance() {
        if (sInstance == null) {
            sInstance = new SipStatusManager();
        }
        return sInstance;
    }

    public void startQuery(SipStatusListener listener, String peerUid) {
        mListener = listener;
        mPeerUid = peerUid;
        // The peer shows as offline until it answers. Without a signal channel nothing is sent,
        // and it stays so.
        listener.onSipQueryStatusUpdate(SipStatus.UNREGISTERED);
        if (SignalChannelManager.getSignalChannel() != null) {
            Endpoint endpoint = new Endpoint();
            // Host and protocol both carry the peer's uid; the port carries "status", the query
            // named in the class comment.
            endpoint.setHost(peerUid);
            endpoint.setPort("status");
            endpoint.setProtocol(peerUid);
            SignalChannelManager.getSignalChannel().sendQuery(endpoint);
        }
    }

    public void stopQuery() {
        // After this, late answers are dropped, because handleQueryResponse needs a listener.
        mListener = null;
        mPeerUid = null;
    }

    /**
     * The answer of a queried peer: its address holds {"status": "idle" | "busy"}.
     */
    public void handleQueryResponse(Peer peer) {
        // Read once, so the null check and the call use the same listener even if stopQuery runs
        // in between.
        SipStatusListener listener = mListener;
        // Answers from any peer other than the one queried are ignored; the match is on the region
        // the answer carries.
        if (listener == null || peer == null || mPeerUid == null || !mPeerUid.equals(peer.getRegion())) {
            return;
        }
        String status = "";
        try {
            status = new JSONObject(peer.getAddress()).optString("status");
        } catch (Exception e) {
            // no readable answer: offline
        }
        // Anything other than "idle" or "busy", including an unreadable address, reports
        // UNREGISTERED.
        listener.onSipQueryStatusUpdate("idle".equals(status) ? SipStatus.IDLE
                : "busy".equals(status) ? SipStatus.BUSY : SipStatus.UNREGISTERED);
    }
}
