/*
 * Carries one peer session's WebRTC signaling as JSON text. Outgoing SDP can be cut into chunks
 * that share an id and carry an index. Incoming chunks collect in pendingSdpParts until the
 * declared count has arrived, and are then joined and passed to
 * SignalingEvents.onRemoteDescription. connect must come first: it stores the peer id that every
 * send uses and starts the ICE-server lookup whose result reaches onSignalingParameters. For a
 * non-initiator, remote offers and candidates are held back until onRemoteReady, resetState or
 * resetSession sets isReady.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.text.TextUtils;

import com.renvaza.api.RtcConfig;
import com.renvaza.core.log.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bradarex.apprtc.util.SerialExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Signaling over a peer channel: local SDP and ICE go out through SignalingEvents.sendMessage, and
 * incoming JSON is parsed back into WebRTC objects. Every handler runs on the SerialExecutor, so
 * the mutable fields are touched by one task at a time, except initiator, which connect and
 * resetState set on the calling thread.
 */
public class PeerSignalingClient implements SignalingClient
{
    /**
     * Session phase: the constructor and requestIceServers set NEW, onParametersReady sets
     * CONNECTED, closePeerConnection sets CLOSED, and reportError sets ERROR, which it also checks
     * to suppress repeat error callbacks.
     */
    private enum PeerState
    {
        NEW,
        CONNECTED,
        CLOSED,
        ERROR
    }

    private static final String MODULE = "VideoConf";
    private static final String TAG = "SipRTCClient";

    /**
     * Characters per SDP chunk when splitSdp is on; it must stay positive, because splitIntoChunks
     * advances by this amount on each pass.
     */
    private int maxSdpChunkSize = 500; // split sdp

    private SignalingClient.SignalingEvents signalingEvents;
    private SerialExecutor executor;
    private PeerState state;

    private Context appContext;
    private SignalingClient.ConnectionParams connectionParams;

    private SessionDescription localOffer = null;
    private SessionDescription localAnswer = null;
    private SessionDescription remoteOffer = null;
    private SessionDescription remoteAnswer = null;
    /**
     * Picks the direction labels in the logs and decides whether incoming offers and candidates
     * wait for readiness.
     */
    private boolean initiator;
    /**
     * Fixed by the constructor; when false, every SDP goes out as one message without
     * sdpPackNumber or sdpIndex.
     */
    private boolean splitSdp;
    /**
     * sdpId of the split SDP being collected; the first chunk with an sdpId claims it, and chunks
     * with any other id are dropped. A finished join does not clear it; only resetState and
     * resetSession do, so a later split SDP with a new id is ignored until one of those runs.
     */
    private String currentSdpId = null;


    private String lastOffer = null;
    private String lastAnswer = null;

    // Local candidates sent so far; remote candidates queued until ready.
    private LinkedList<IceCandidate> localIceCandidates = null;
    /**
     * onRemoteIceCandidate appends every parsed candidate, even one it has already delivered, and
     * onRemoteReady replays the whole list; resetSession drops it.
     */
    private LinkedList<IceCandidate> remoteIceCandidates = null;

    /**
     * Read once when the object is built, so this client keeps the URL it started with.
     */
    private String turnRequestUrl = RtcConfig.getInstance().getTurnRequestUrl();

    /**
     * False until onRemoteReady, resetState or resetSession runs; while false, a non-initiator
     * stores remote offers and candidates instead of delivering them.
     */
    private boolean isReady = false;

    /**
     * Maps chunk index to SDP text for the split description in progress. Offer and answer
     * reassembly share it, a repeated index overwrites the earlier text, and it is emptied after a
     * join or by resetState.
     */
    private Map<Integer, String> pendingSdpParts = new HashMap<>();

    /**
     * Extras of the latest complete remote description, rebuilt by parseExtraParams and passed
     * along with it to onRemoteDescription.
     */
    private Map<String, Object> extraParams = new HashMap<>();

    public PeerSignalingClient(Context context, SignalingClient.SignalingEvents events,
                               SerialExecutor executor, boolean splitServer)
    {
        this.appContext = context;
        this.signalingEvents = events;
        this.executor = executor;
        state = PeerState.NEW;
        splitSdp = splitServer;

        // Started here so it is running before connect or any remote message posts work to it;
        // disconnect stops it.
        executor.start();
    }

    /**
     * Cuts the text into consecutive pieces of sizeUnit characters, with a shorter last piece. For
     * 1200 characters and 500 it yields [0,500), [500,1000) and [1000,1200); exactly 500
     * characters gives one piece, and an empty string gives an empty list.
     */
    private synchronized List<String> splitIntoChunks(String sdpDesc, int sizeUnit)
    {
        List<String> pieces = new ArrayList<>();
        String leftStr = sdpDesc;
        int readEnd = 0;
        int nowIndex = 0;
        while (nowIndex < leftStr.length()) {
            if ((leftStr.length() - nowIndex) > sizeUnit) {
                readEnd += sizeUnit;
                pieces.add(sdpDesc.substring(nowIndex, readEnd));
                nowIndex = readEnd;
            } else {
                readEnd = sdpDesc.length();
                pieces.add(sdpDesc.substring(nowIndex, readEnd));
                nowIndex = readEnd;
            }
        }
        return pieces;
    }

    /**
     * Runs on the executor once the ICE-server lookup succeeds; the state moves to CONNECTED
     * before the listener gets the parameters.
     */
    private void onParametersReady(final SignalingClient.SignalingParameters params) {
        Logger2.debug(MODULE, TAG, "Parameters completed.");
        state = PeerState.CONNECTED;
        signalingEvents.onSignalingParameters(params);
    }

    // Put a |key|->|value| mapping in |json|.
    private static void putJsonValue(JSONObject json, String key, Object value)
    {
        // Wraps org.json's checked JSONException in an unchecked one so the builders below need no
        // try blocks; such a failure aborts the whole message being built.
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes a candidate under the keys label (m-line index), id (mid) and candidate (SDP line),
     * the same keys onRemoteIceCandidate reads back; a null candidate yields null, which
     * sendLocalIceCandidate reports as an error.
     */
    private synchronized String candidateToJson(IceCandidate candidate)
    {
        if (candidate == null) {
            Logger2.error(MODULE, TAG, "No Local ice Candidate!");
            return null;
        }
        JSONObject json = new JSONObject();
        putJsonValue(json, "type", "candidate");
        putJsonValue(json, "label", candidate.sdpMLineIndex);
        putJsonValue(json, "id", candidate.sdpMid);
        putJsonValue(json, "candidate", candidate.sdp);
        return json.toString();
    }

    /**
     * Builds the outgoing messages for one description: one JSON string per chunk, all sharing one
     * random sdpId so the receiver can tell chunks of different descriptions apart. Returns null
     * for a null description, and an empty list for an empty SDP when splitting.
     */
    private synchronized List<String> descriptionToJsonList(SessionDescription description,
                                                            Map<String, Object> extra) {
        if (description == null) {
            Logger2.error(MODULE, TAG, "No Local offer/answer sdp!");
            return null;
        }

        List<String> jsonList = new ArrayList<>();

        List<String> descPieces = new ArrayList<>();

        String originalDesc = description.description;
        String sdpId = UUID.randomUUID().toString(); // for merge split sdp

        String logTips = "";
        if (splitSdp) {
            descPieces = splitIntoChunks(originalDesc, maxSdpChunkSize);
            logTips = description.type + " sdp split to " + (descPieces == null ? 0 : descPieces.size()) + " parts";
        } else {
            descPieces.add(originalDesc);
            logTips = "no need to split " + description.type + " sdp";
        }
        Logger2.info(MODULE, TAG, logTips);

        if (null == descPieces || descPieces.size() <= 0) {
            return jsonList;
        } else {
            for (int i = 0; i < descPieces.size(); i++) {
                String descPiece = descPieces.get(i);
                JSONObject json = new JSONObject();
                putJsonValue(json, "sdp", descPiece);
                putJsonValue(json, "sdpId", sdpId);
                // Any type other than OFFER is sent labelled as answer.
                if (description.type == SessionDescription.Type.OFFER) {
                    putJsonValue(json, "type", "offer");
                    // sdpPackNumber and sdpIndex are written only when splitting; the receiver
                    // reads a missing sdpPackNumber as 0 and takes its single-message path.
                    if (splitSdp) {
                        putJsonValue(json, "sdpPackNumber", descPieces.size());
                        putJsonValue(json, "sdpIndex", i); // 0 first, 1, 2 ...
                    }
                } else {
                    putJsonValue(json, "type", "answer");
                    if (splitSdp) {
                        putJsonValue(json, "sdpPackNumber", descPieces.size());
                        putJsonValue(json, "sdpIndex", i); // 0 first, 1, 2 ...
                    }
                }

                // put extra params
                if (null != extra && extra.size() > 0) {
                    // Every chunk carries the full extras object, so whichever chunk completes the
                    // set on the far side still has them.
                    JSONObject jsonExtra = new JSONObject();
                    Iterator iterator = extra.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
                        putJsonValue(jsonExtra, entry.getKey(), entry.getValue());
                    }
                    putJsonValue(json, "extra", jsonExtra);
                }

                jsonList.add(json.toString());
            }
        }

        return jsonList;
    }

    /**
     * Runs inside the task posted by connect. TurnClient.start does its whole lookup, including
     * any HTTP request, on this thread before returning, and its listener posts the follow-up work
     * back onto the executor.
     */
    private void requestIceServers() {
        Logger2.debug(MODULE, TAG, "Connect to Parterner: " + connectionParams.peerId);
        // Going back to NEW also lets reportError fire again after an earlier ERROR.
        state = PeerState.NEW;

        TurnClient.TurnListener turnListener = new TurnClient.TurnListener() {
            @Override
            public void onTurnReady(final SignalingClient.SignalingParameters params) {
                Logger2.debug(MODULE, TAG, "onSignalingParametersReady");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        onParametersReady(params);
                    }
                });
            }

            @Override
            public void onTurnError(String description) {
                // The listener's description text is not passed on; a fixed message is reported
                // instead.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        reportError("fetch turn url error");
                    }
                });
            }
        };

        TurnClient turnClient = new TurnClient(turnRequestUrl, turnListener);
        turnClient.start(appContext, initiator);
    }

    /**
     * Rebuilds extraParams from the extra object of the given raw message. The map is cleared
     * first so keys from a previous description never carry over; a parse failure is only logged
     * and keeps whatever entries were read before it.
     */
    private synchronized void parseExtraParams(String rawOfferString) {
        try {
            extraParams.clear();
            JSONObject offerJson = new JSONObject(rawOfferString);
            if (offerJson.has("extra")) {
                JSONObject jsonExtra = offerJson.optJSONObject("extra");
                Iterator iterator = jsonExtra.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object obj = jsonExtra.opt(key);
                    extraParams.put(key, obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error(MODULE, TAG, e.getMessage());
        }
    }

    /**
     * Tells the listener first, then marks CLOSED; stored SDP and candidates are left untouched.
     */
    private void closePeerConnection() {
        Logger2.debug(MODULE, TAG, "Disconnect. Peer state: " + state);
        Logger2.debug(MODULE, TAG, "Closing peer connection. Hangup by sip.");
        signalingEvents.onChannelClose();
        state = PeerState.CLOSED;

    }

    /**
     * Logs at once but posts the state change, so the callback runs after the current task;
     * onChannelError is called only when the state is not already ERROR.
     */
    private void reportError(final String err) {
        Logger2.error(MODULE, TAG, err);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (state != PeerState.ERROR) {
                    state = PeerState.ERROR;
                    signalingEvents.onChannelError(err);
                }
            }
        });
    }

    // -------------------------
    @Override
    public void onRemoteReady()
    {
        // Delivers what a non-initiator held back: first the completed offer with its extras, then
        // every stored candidate in arrival order, so the remote description is set before
        // candidates are added. isReady is set last, so anything that arrives afterwards is
        // delivered directly.
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                if (remoteOffer != null) {
                    signalingEvents.onRemoteDescription(remoteOffer, extraParams);
                }
                if (remoteIceCandidates != null) {
                    for (IceCandidate candidate : remoteIceCandidates) {
                        Logger2.debug(MODULE, TAG, "#### add candidate: " + candidate.sdp);
                        signalingEvents.onRemoteIceCandidate(candidate);
                    }
                }
                isReady = true; // mark ready
            }
        });
    }

    @Override
    public void onRemoteOffer(final String offer)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                lastOffer = offer;
                Logger2.debug(MODULE, TAG, "C->S : Offer: " + lastOffer);
                try {
                    JSONObject json = new JSONObject(offer);
                    // optInt returns 0 when sdpPackNumber is absent, which is how unsplit messages
                    // from descriptionToJsonList arrive.
                    int sdpSplitNumber = json.optInt("sdpPackNumber");
                    if (sdpSplitNumber != 0) {//split data
                        int sdpSplitIndex = json.optInt("sdpIndex");
                        // Chunks without an sdpId skip this check and join whatever set is being
                        // collected.
                        if (json.has("sdpId")) {
                            if (TextUtils.isEmpty(currentSdpId)) {
                                currentSdpId = json.optString("sdpId");
                                Logger2.info(MODULE, TAG, "Current sdp id is: " + currentSdpId);
                            } else {
                                if (!currentSdpId.equals(json.optString("sdpId"))) {
                                    Logger2.warn(MODULE, TAG, "Ignore this split offer sdp, " +
                                            "wrong sdp id: " + json.optString("sdpId"));
                                    return;
                                }
                            }
                        }
                        // Example: three chunks arriving as indexes 2, 0, 1 bring the map to size
                        // 3 with the last one; 3 equals sdpPackNumber, so that chunk triggers the
                        // join.
                        pendingSdpParts.put(sdpSplitIndex, json.optString("sdp"));

                        if ((pendingSdpParts != null) && (pendingSdpParts.size() >= sdpSplitNumber)) {
                            Logger2.info(MODULE, TAG, pendingSdpParts.size() + " offer sdps joint together");
                            StringBuilder builder = new StringBuilder();
                            // Appends the pieces in index order 0 to n-1 by scanning the map for
                            // each index; an index with no entry adds nothing.
                            for (int i = 0; i < sdpSplitNumber; i++) {
                                Iterator iterator = pendingSdpParts.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer, String> partEntry = (Map.Entry<Integer, String>) iterator.next();
                                    if (i == partEntry.getKey().intValue()) {
                                        builder.append(partEntry.getValue());
                                        break;
                                    }
                                }
                            }
                            // The type is taken from the chunk that completed the set.
                            remoteOffer = new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                                    builder.toString());
                            pendingSdpParts.clear();
                        } else {
                            // Cleared while chunks are still outstanding so onRemoteReady never
                            // sees a partial offer; this also replaces any offer completed
                            // earlier.
                            remoteOffer = null;
                        }
                    } else {
                        Logger2.info(MODULE, TAG, "no need to joint offer sdp");
                        remoteOffer = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                                json.getString("sdp"));
                    }

                    // A non-initiator that is not ready keeps remoteOffer for onRemoteReady.
                    // Extras are parsed here so onRemoteReady delivers them with the offer.
                    if (!initiator && !isReady) {
                        if (remoteOffer != null) {
                            parseExtraParams(offer);
                        }
                        return;
                    }

                    // An initiator, or a non-initiator that is already ready, gets the offer and
                    // its extras at once.
                    if (remoteOffer != null) {
                        parseExtraParams(offer);
                        signalingEvents.onRemoteDescription(remoteOffer, extraParams);
                    }

                } catch (JSONException e) {
                    reportError("Offer JSON parsing error: " + e.toString());
                }
            }
        });
    }

    @Override
    public void connect(final ConnectionParams params, final boolean initiator)
    {
        // Both fields are set on the caller's thread before posting, so the peer id and role are
        // in place for every task queued afterwards.
        this.connectionParams = params;
        this.initiator = initiator;

        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                Logger2.debug(MODULE, TAG, "connectToParterner");
                requestIceServers();
            }
        });
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                String json = candidateToJson(candidate);
                if (null == json) {
                    reportError("ice is null");
                    return;
                }
                // The labels are the reverse of those in onRemoteIceCandidate, since local
                // candidates travel the other way.
                String dirString = initiator ? "C->S: " : "S->C: ";
                Logger2.debug(MODULE, TAG, dirString + "send message: " + json);
                signalingEvents.sendMessage(connectionParams.peerId, json);

                // Created on first use; each candidate is recorded after its message has been
                // sent.
                if (localIceCandidates == null) {
                    localIceCandidates = new LinkedList<IceCandidate>();
                }
                localIceCandidates.add(candidate);
            }
        });
    }

    @Override
    public void sendOffer(final SessionDescription offer, final Map<String, Object> extraParams)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                Logger2.debug(MODULE, TAG, "sendOfferSdp");
                // The extraParams parameter shadows the field, so outgoing extras come from the
                // caller, not from the last remote description.
                List<String> jsonList = descriptionToJsonList(offer, extraParams);
                // A null result (no offer) and an empty list (empty SDP with splitting on) both
                // count as failure, and nothing is sent.
                if (null == jsonList || jsonList.size() == 0) {
                    reportError("offer sdp is null");
                    return;
                }

                for (String json : jsonList) {
                    Logger2.debug(MODULE, TAG, "C->S: send message: " + json);
                    signalingEvents.sendMessage(connectionParams.peerId, json);
                }

                if(null != offer) {
                    localOffer = offer;
                }
            }
        });
    }
    
    @Override
    public void resetState(final boolean initiator){
        // The role is set before posting. The queued task marks the session ready and drops all
        // SDPs, the claimed sdpId and any partial chunks, but keeps stored remote candidates and
        // extraParams.
        this.initiator = initiator;
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                isReady = true;
                currentSdpId = null;
                remoteOffer = null;
                remoteAnswer = null;
                localOffer = null;
                localAnswer = null;

                pendingSdpParts.clear();
            }
        });
    }

    @Override
    public void disconnect()
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                Logger2.debug(MODULE, TAG, "disconnectFromRoom");
                closePeerConnection();
            }
        });
        // The close task is queued before stop is called on the executor.
        executor.stop();
    }

    @Override
    public void onRemoteAnswer(final String answer)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                lastAnswer = answer;
                Logger2.debug(MODULE, TAG, "S->C : Answer: " + lastAnswer);
                try {
                    JSONObject json = new JSONObject(answer);
                    int sdpSplitNumber = json.optInt("sdpPackNumber");

                    if (sdpSplitNumber != 0) {//split data
                        int sdpSplitIndex = json.optInt("sdpIndex");
                        if (json.has("sdpId")) {
                            if (TextUtils.isEmpty(currentSdpId)) {
                                currentSdpId = json.optString("sdpId");
                                Logger2.info(MODULE, TAG, "Current sdp id is: " + currentSdpId);
                            } else {
                                if (!currentSdpId.equals(json.optString("sdpId"))) {
                                    Logger2.warn(MODULE, TAG, "Ignore this split answer sdp, " +
                                            "wrong sdp id: " + json.optString("sdpId"));
                                    return;
                                }
                            }
                        }

                        // Uses the same pendingSdpParts and currentSdpId as offers, so answer
                        // chunks are checked against an sdpId claimed by an earlier offer until a
                        // reset clears it.
                        pendingSdpParts.put(sdpSplitIndex, json.optString("sdp"));
                        if ((pendingSdpParts != null) && (pendingSdpParts.size() >= sdpSplitNumber)) {
                            Logger2.info(MODULE, TAG, pendingSdpParts.size() + " answer sdps joint together");
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < sdpSplitNumber; i++) {
                                Iterator iterator = pendingSdpParts.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer, String> partEntry = (Map.Entry<Integer, String>) iterator.next();
                                    if (i == partEntry.getKey().intValue()) {
                                        builder.append(partEntry.getValue());
                                        break;
                                    }
                                }
                            }

                            remoteAnswer = new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                                    builder.toString());

                            pendingSdpParts.clear();
                        } else {
                            remoteAnswer = null;
                        }

                    } else {
                        Logger2.info(MODULE, TAG, "no need to joint answer sdp");
                        remoteAnswer = new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                                json.getString("sdp"));
                    }

                    // Unlike an offer, a complete answer is delivered at once, whatever the role
                    // or isReady.
                    if (remoteAnswer != null) {
                        parseExtraParams(answer);
                        signalingEvents.onRemoteDescription(remoteAnswer, extraParams);
                    }

                } catch (JSONException e) {
                    reportError("Answer JSON parsing error: " + e.toString());
                }
            }
        });
    }

    @Override
    public void sendAnswer(final SessionDescription sdp, final Map<String, Object> extraParams)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                Logger2.debug(MODULE, TAG, "sendAnswerSdp");
                List<String> jsonList = descriptionToJsonList(sdp, extraParams);
                // Only null is rejected here; an empty list sends nothing and still records the
                // answer as localAnswer.
                if (null == jsonList) {
                    reportError("answer sdp is null");
                    return;
                }
                for (String json : jsonList) {
                    Logger2.debug(MODULE, TAG, "S->C: send message: " + json);
                    signalingEvents.sendMessage(connectionParams.peerId, json);
                }
                if(null != sdp) {
                    localAnswer = sdp;
                }
            }
        });
    }

    @Override
    public void resetSession(){
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                // Prepares for a fresh remote offer: drops the stored offer, the candidates and
                // the claimed sdpId, and marks the session ready, but leaves pendingSdpParts,
                // remoteAnswer and the local descriptions as they are.
                currentSdpId = null;
                remoteOffer = null;
                remoteIceCandidates = null;
                isReady = true;
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final String candidate)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                if (remoteIceCandidates == null) {
                    remoteIceCandidates = new LinkedList<IceCandidate>();
                }
                String dirString = initiator ? "S->C: " : "C->S: ";
                Logger2.debug(MODULE, TAG, dirString + "candidate[" + remoteIceCandidates.size() + "]: " + candidate);
                try {
                    {
                        // id, label (read as an int) and candidate are all required; a missing key
                        // throws JSONException and is reported as a parsing error.
                        JSONObject json = new JSONObject(candidate);
                        IceCandidate iceCandidate = new IceCandidate(
                                json.getString("id"), json.getInt("label"), json.getString("candidate"));

                        // Stored before the readiness check so onRemoteReady can replay it; on the
                        // ready path it is delivered right away as well.
                        remoteIceCandidates.add(iceCandidate);

                        if (!initiator && !isReady) {
                            return;
                        }

                        Logger2.debug(MODULE, TAG, "#### add candidate: " + iceCandidate.sdp);
                        signalingEvents.onRemoteIceCandidate(iceCandidate);
                    }
                } catch (JSONException e) {
                    reportError("Ice candidate JSON parsing error: " + e.toString());
                }
            }
        });
    }

}
