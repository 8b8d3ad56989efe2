/*
 * Signaling client for a WebRTC peer connection whose messages travel over SIP. It turns local SDP
 * and ICE candidates into JSON strings for SignalingEvents.onLocalMessageReady, and parses
 * incoming offer, answer and candidate JSON into WebRTC objects for onRemoteDescription and
 * onRemoteIceCandidate. Public methods post their work to the LooperExecutor. With splitting
 * enabled, outgoing SDP is cut into 700-character parts tagged with sdpPackNumber and sdpIndex,
 * then rejoined on receipt. On the non-initiating side, remote offers and candidates are buffered
 * until handleUnhandleredMsgs replays them; resetSdp re-arms that buffering.
 */
package org.bradarex.apprtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bradarex.apprtc.util.LogUtil;
import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SipRTCClient implements AppRTCClient {
    private static final String TAG = "VideoConf";
    /**
     * Runs the posted Runnables; it is started in the constructor and asked to stop in
     * disconnectFromParterner.
     */
    private LooperExecutor executor;
    private Context context;
    private SignalingEvents events;
    /**
     * NEW on connect, CONNECTED once signaling parameters arrive, CLOSED on disconnect, and ERROR
     * after a reported error, which blocks further error callbacks.
     */
    private ConnectionState peerState;
    /**
     * True on the calling side: outgoing SDP is labelled offer, and remote offers and candidates
     * are delivered at once instead of being buffered.
     */
    private boolean initiator;
    /**
     * When true, outgoing SDP is split into 700-character messages carrying sdpPackNumber and
     * sdpIndex.
     */
    private boolean needSplitSdp;
    private SessionDescription offerSdp = null;
    private SessionDescription answerSdp = null;
    /**
     * Last fully assembled remote offer. It stays null while fragments are still arriving and is
     * kept so handleUnhandleredMsgs can replay it.
     */
    private SessionDescription revOfferSdp = null;
    private SessionDescription revAnswerSdp = null;
    private String revOffer = null;
    private String revAnswer = null;
    private LinkedList<IceCandidate> iceCandidates = null;
    /**
     * Every remote candidate received, created on first use; replayed by handleUnhandleredMsgs and
     * dropped by resetSdp.
     */
    private LinkedList<IceCandidate> revIceCandidates = null;
    private String turnUrl = "http://turn.example/";
    private ParternerConnectionParameters connectionParameters;
    /**
     * False until handleUnhandleredMsgs has run. While it is false on the non-initiator side,
     * remote offers and candidates are only stored.
     */
    private boolean hasHandlered = false;

    private enum ConnectionState { NEW, CONNECTED, CLOSED, ERROR };

    /**
     * Received SDP fragments keyed by sdpIndex. Offer and answer fragments share this map, and it
     * is cleared once a full set has been joined.
     */
    private Map<Integer, String> sdpMaps = new HashMap<Integer, String>();

    /**
     * Starts the executor at once, so posted work can run before connectToParterner is called;
     * peerState begins as NEW.
     */
    public SipRTCClient(
            Context context,
            SignalingEvents events,
            LooperExecutor executor,
            boolean needSplitSdp) {
        this.context = context;
        this.events = events;
        this.executor = executor;
        peerState = ConnectionState.NEW;
        this.needSplitSdp = needSplitSdp;
        executor.requestStart();
    }

    /**
     * Does nothing in this client; the connection is made through connectToParterner instead.
     */
    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {

    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "sendOfferSdp");
                // A null list means sdp was null. With splitting on, an empty description gives an
                // empty list, and that is reported as an error too.
                List<String> offerStrings = gatherInviteAnswerMsg(sdp);
                if (offerStrings != null && offerStrings.size() != 0) {
                    for(String offer: offerStrings) {
                        LogUtil.LogD(TAG, "C->S: send message: " + offer);
                        // Parts go out in index order to one partner. connectionParameters must
                        // already have been set by connectToParterner, because its parternerId is
                        // read here.
                        events.onLocalMessageReady(connectionParameters.parternerId, offer);
                    }

                    if(sdp != null) {
                        offerSdp = sdp;
                    }
                } else {
                    reportError("连接错误！");
                }
            }
        });
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "sendAnswerSdp");
                // Unlike sendOfferSdp, only a null list is an error here; an empty list sends
                // nothing and still records sdp as answerSdp.
                List<String> answerStrings = gatherInviteAnswerMsg(sdp);
                if(answerStrings == null) {
                    reportError("连接错误！");
                } else {
                    for(String answer: answerStrings) {
                        // Send Sdp.
                        LogUtil.LogD(TAG, "S->C: send message: " + answer);
                        events.onLocalMessageReady(connectionParameters.parternerId, answer);
                    }

                    if(sdp != null) {
                        answerSdp = sdp;
                    }
                }
            }
        });
    }

    @Override
    public void handleOfferMsg(final String offer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                revOffer = offer;
                // Cleared first, so after a fragment that does not complete the set, revOfferSdp
                // is null and nothing is delivered or later replayed.
                revOfferSdp = null;
                LogUtil.LogD(TAG, "C->S : Offer: " + revOffer);
                try {
                    JSONObject json = new JSONObject(offer);
                    // optInt gives 0 when sdpPackNumber is absent, which marks an unsplit offer
                    // carried whole in the sdp field.
                    int packNums = json.optInt("sdpPackNumber");
                    if(packNums != 0) {
                        int index = json.optInt("sdpIndex");
                        // Fragments are keyed by index, so a repeated index overwrites the stored
                        // text instead of adding to the count.
                        sdpMaps.put(index, json.optString("sdp"));
                        if(sdpMaps != null && sdpMaps.size() >= packNums) {
                            LogUtil.LogI(TAG, sdpMaps.size() + " offer sdps joint together");
                            StringBuilder sb = new StringBuilder();
                            // Joins fragments in index order from 0 to packNums-1, whatever order
                            // they arrived in. For example, with packNums 3 and parts arriving as
                            // 2, 0, 1, the result is part0+part1+part2. An index with no entry
                            // adds nothing.
                            for (int i = 0; i < packNums; i++) {
                                for(Map.Entry<Integer, String> sdp : sdpMaps.entrySet()) {
                                    if(i == sdp.getKey()) {
                                        sb.append(sdp.getValue());
                                        break;
                                    }
                                }
                            }
                            // The type is taken from the fragment that completed the set.
                            revOfferSdp = new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                                    sb.toString());
                            // Emptying the map lets the next split message start a fresh set.
                            sdpMaps.clear();
                        }
                    } else {
                        LogUtil.LogI(TAG, "no need to joint offer sdp");
                        revOfferSdp = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                                json.getString("sdp"));
                    }

                    // The callee only buffers the offer until handleUnhandleredMsgs has run. The
                    // caller, or a callee that has already replayed, delivers it now.
                    if(initiator || hasHandlered) {
                        if(revOfferSdp != null) {
                            events.onRemoteDescription(revOfferSdp);
                        }
                    }
                } catch (JSONException e) {
                    reportError("Offer JSON parsing error: " + e.toString());
                }
            }
        });
    }

    @Override
    public void handleAnswerMsg(final String answer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                revAnswer = answer;
                revAnswerSdp = null;
                LogUtil.LogD(TAG, "S->C : Answer: " + revAnswer);
                try {
                    JSONObject json = new JSONObject(answer);
                    // Fragment handling matches handleOfferMsg and shares sdpMaps with it, but the
                    // assembled answer is delivered at once, whatever the role or buffering flag.
                    int packNums = json.optInt("sdpPackNumber");
                    if(packNums != 0) {
                        int index = json.optInt("sdpIndex");
                        sdpMaps.put(index, json.optString("sdp"));
                        if(sdpMaps != null && sdpMaps.size() >= packNums) {
                            LogUtil.LogI(TAG, sdpMaps.size() + " answer sdps joint together");
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < packNums; i++) {
                                for(Map.Entry<Integer, String> sdp : sdpMaps.entrySet()) {
                                    if(i == sdp.getKey()) {
                                        sb.append(sdp.getValue());
                                        break;
                                    }
                                }
                            }
                            revAnswerSdp = new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                                    sb.toString());
                            sdpMaps.clear();
                        }
                    } else {
                        LogUtil.LogI(TAG, "no need to joint answer sdp");
                        revAnswerSdp = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                                json.getString("sdp"));
                    }

                    // Null here means more fragments are still expected.
                    if(revAnswerSdp != null) {
                        events.onRemoteDescription(revAnswerSdp);
                    }
                } catch (JSONException e) {
                    reportError("Answer JSON parsing error: " + e.toString());
                }
            }
        });
    }

    @Override
    public void handleIceCandidateMsg(final String iceStr) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Created lazily; resetSdp sets it back to null, so it is rebuilt for the next
                // call.
                if(revIceCandidates == null) {
                    revIceCandidates = new LinkedList<>();
                }

                if(initiator) {
                    LogUtil.LogD(TAG, "S->C: candidate[" + revIceCandidates.size() +"]: " + iceStr);
                } else {
                    LogUtil.LogD(TAG, "C->S: candidate[" + revIceCandidates.size() +"]: " + iceStr);
                }
                try {
                    JSONObject json = new JSONObject(iceStr);
                    // Reads the same id, label and candidate keys that gatherIceMsg writes.
                    IceCandidate candidate = new IceCandidate(
                            json.getString("id"),
                            json.getInt("label"),
                            json.getString("candidate"));
                    // Stored whether or not it is forwarded now; handleUnhandleredMsgs replays the
                    // whole list.
                    revIceCandidates.add(candidate);
                    if(initiator || hasHandlered) {
                        LogUtil.LogD(TAG, "#### add candidate: " + candidate.sdp);
                        events.onRemoteIceCandidate(candidate);
                    }
                } catch (JSONException e) {
                    reportError("Ice candidate JSON parsing error: " + e.toString());
                }
            }
        });
    }

    @Override
    public void handleUnhandleredMsgs() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The buffered offer is replayed before the candidates, so the remote description
                // is set before any candidate is added.
                if (revOfferSdp != null) {
                    events.onRemoteDescription(revOfferSdp);
                }

                if(revIceCandidates != null) {
                    for(IceCandidate candidate : revIceCandidates) {
                        LogUtil.LogD(TAG, "#### add candidate: " + candidate.sdp);
                        events.onRemoteIceCandidate(candidate);
                    }
                }

                // From here on, new offers and candidates are delivered as they arrive, until
                // resetSdp clears the flag.
                hasHandlered = true;
            }
        });
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Null only when candidate is null; that case is reported with the network-error
                // message.
                String iceString = gatherIceMsg(candidate);
                if(iceString == null) {
                    reportError("无网络访问，请检查网络设置！");
                } else {
                    if(initiator) {
                        LogUtil.LogD(TAG, "C->S: send message: " + iceString);
                    } else {
                        LogUtil.LogD(TAG, "S->C: send message: " + iceString);
                    }
                    events.onLocalMessageReady(connectionParameters.parternerId, iceString);
                    if(iceCandidates == null) {
                        iceCandidates = new LinkedList<>();
                    }
                    // A local candidate is recorded only after it has been handed to events.
                    iceCandidates.add(candidate);
                }
            }
        });
    }

    @Override
    public void disconnectFromRoom() {

    }

    @Override
    public void connectToParterner(ParternerConnectionParameters connectionParameters, boolean initiator) {
        // Set on the caller's thread before the connect work is posted, so sends posted afterwards
        // see the partner id and role.
        this.connectionParameters = connectionParameters;
        this.initiator = initiator;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "connectToParterner");
                connectToParternerInternal();
            }
        });
    }

    @Override
    public void disconnectFromParterner() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.LogD(TAG, "disconnectFromRoom");
                disconnectFromParternerInternal();
            }
        });
        executor.requestStop();
    }

    /**
     * Clears the buffered remote offer and candidates and re-arms buffering for the next call.
     * It runs on the executor thread.
     */
    public void resetSdp() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                revOfferSdp = null;
                revIceCandidates = null;
                hasHandlered = false;
            }
        });
    }
    // --------------------------------------------------------------------
    // Helper functions.
    private void connectToParternerInternal() {
        LogUtil.LogD(TAG, "Connect to Parterner: " + connectionParameters.parternerId);
        // State goes back to NEW on every connect and stays there until the fetcher reports
        // parameters.
        peerState= ConnectionState.NEW;

        TurnParametersFetcher.TurnParametersFetcherEvents callbacks =
                new TurnParametersFetcher.TurnParametersFetcherEvents() {
                    @Override
                    public void onSignalingParametersReady(
                            final SignalingParameters params) {
                        LogUtil.LogD(TAG, "onSignalingParametersReady");
                        // The fetcher's success callback is moved onto the executor thread before
                        // any state changes.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                signalingParametersReady(params);
                            }
                        });
                    }

                    @Override
                    public void onSignalingParametersError(String description) {
                        // Called directly, since reportError posts its own state change to the
                        // executor.
                        reportError(description);
                    }
                };

        // A new fetcher is made for each connect, using the fixed turnUrl together with the role.
        new TurnParametersFetcher(turnUrl, callbacks).makeRequest(context, initiator);
    }

    private void disconnectFromParternerInternal() {
        LogUtil.LogD(TAG, "Disconnect. Peer state: " + peerState);
        LogUtil.LogD(TAG, "Closing peer connection. Hangup by sip.");
        // The hangup callback fires before the state is set to CLOSED.
        events.onSipHangUp();

        peerState = ConnectionState.CLOSED;
    }

    private void signalingParametersReady(final SignalingParameters signalingParameters) {
        LogUtil.LogD(TAG, "Parameters completed.");
        peerState = ConnectionState.CONNECTED;
        events.onConnectedToRoom(signalingParameters);
    }

    /**
     * Cuts the string into consecutive pieces of len characters, with the last piece shorter. For
     * example, 1500 characters at len 700 give pieces of 700, 700 and 100, and an empty string
     * gives an empty list. len must be above zero for startPos to advance.
     */
    private synchronized List<String> splitStrings(String originString, int len) {
        List<String> splits = new ArrayList<String>();
        int strLen = originString.length();
        for(int startPos = 0; startPos < strLen;) {
            if(strLen - startPos > len) {
                String s = originString.substring(startPos, startPos+len);
                splits.add(s);
                startPos += len;
            } else {
                String s = originString.substring(startPos, strLen);
                splits.add(s);
                startPos = strLen;
            }
        }

        return splits;
    }

    // Build the JSON messages for the local SDP (offer or answer, depending
    // on role), split into parts when needed.
    private synchronized  List<String> gatherInviteAnswerMsg(SessionDescription sdp) {

        List<String> sdpMsgs = null;
        if (sdp == null) {
            LogUtil.LogE(TAG, "No Local offer/answer sdp!");
        } else {
            sdpMsgs = new ArrayList();
            List<String> sdps = new ArrayList();
            String originSdp = sdp.description;
            if(needSplitSdp) {
                // Each piece becomes one message, so a 2000-character SDP gives three messages.
                sdps = splitStrings(originSdp, 700);
                LogUtil.LogI(TAG, sdp.type + " sdp split to " + (sdps!=null ? sdps.size() : 0) + " parts");
            } else {
                sdps.add(originSdp);
                LogUtil.LogI(TAG, "no need to split " + sdp.type + " sdp");
            }

            if(sdps != null && sdps.size() > 0) {
                for(int i = 0; i < sdps.size(); i++) {
                    String split = sdps.get(i);
                    JSONObject json = new JSONObject();
                    // The role alone decides the type field: the initiator always sends offer and
                    // the other side answer, whatever sdp.type holds.
                    if(this.initiator) {
                        jsonPut(json, "type", "offer");
                        jsonPut(json, "sdp", split);
                        // Without splitting, no sdpPackNumber is written; the receiver reads it as
                        // 0 and takes sdp whole.
                        if(needSplitSdp) {
                            jsonPut(json, "sdpPackNumber", sdps.size());
                            jsonPut(json, "sdpIndex", i);
                        }
                    } else {
                        jsonPut(json, "type", "answer");
                        jsonPut(json, "sdp", split);
                        if(needSplitSdp) {
                            jsonPut(json, "sdpPackNumber", sdps.size());
                            jsonPut(json, "sdpIndex", i);
                        }
                    }
                    sdpMsgs.add(json.toString());
                }
            }
        }

        return sdpMsgs;
    }

    // Build the JSON message for a local ICE candidate.
    private synchronized String gatherIceMsg(final IceCandidate iceCandidate) {
        String iceStr = null;
        if (iceCandidate == null) {
            LogUtil.LogE(TAG, "No Local ice Candidate!");
        } else {
            // Create ICE candidate object.
            JSONObject json = new JSONObject();
            // label carries the m-line index and id the media id, matching what
            // handleIceCandidateMsg reads on the other end.
            jsonPut(json, "type", "candidate");
            jsonPut(json, "label", iceCandidate.sdpMLineIndex);
            jsonPut(json, "id", iceCandidate.sdpMid);
            jsonPut(json, "candidate", iceCandidate.sdp);

            iceStr = json.toString();
        }

        return iceStr;
    }

    // Helper functions to report errors.
    private void reportError(final String errorMessage) {
        LogUtil.LogE(TAG, errorMessage);
        // Posted even when already on the executor thread, so the check runs after work queued
        // earlier.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first error reaches onChannelError. Later ones are only logged until
                // peerState is set to another value, for example NEW by the next connect.
                if (peerState != ConnectionState.ERROR) {
                    peerState = ConnectionState.ERROR;
                    events.onChannelError(errorMessage);
                }
            }
        });
    }

    // Put a |key|->|value| mapping in |json|.
    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // A JSONException becomes unchecked here, so the gather methods need no catch blocks.
            throw new RuntimeException(e);
        }
    }

}
