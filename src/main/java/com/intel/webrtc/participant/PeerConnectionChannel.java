/*
 * Runs one WebRTC peer connection that either publishes a local stream or subscribes to a remote
 * one, negotiating through signaling messages wrapped with the stream id. Control goes from
 * connect or connectIfReady to createOffer, then to handleCreateSuccess, which rewrites the offer
 * SDP, sends it and stores it. The answer arrives in handleSignalingMessage, which rewrites its
 * SDP with bandwidth and codec settings and only then applies the stored offer locally.
 * handleSetSuccess, run on a single executor thread, applies the answer after the first success
 * and flushes queued ICE candidates after the second. ICE state changes are reported to the
 * listener, and network changes trigger an ICE restart deferred until signaling is STABLE.
 */
package com.intel.webrtc.participant;

import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.AbstractStream;
import com.intel.webrtc.base.LocalStream;
import com.renvaza.core.log.Logger2;
import com.intel.webrtc.base.ConferenceException;
import com.intel.webrtc.base.MediaCodec;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Peer connection for publishing or subscribing a single stream.
 */
class PeerConnectionChannel extends com.intel.webrtc.base.BasePeerConnectionChannel {

    /**
     * Holds a LocalStream for a publishing channel and a Stream for a subscribing one; dispose
     * sets it to null, after which ids and names read as "".
     */
    AbstractStream stream = null;
    private SocketClient signalingChannel = null;
    /**
     * Set to true only in the second phase of handleSetSuccess; until then, both remote and local
     * ICE candidates are queued instead of being used or sent.
     */
    private boolean remoteDescriptionSet = false;
    private boolean local;
    /**
     * The rewritten offer that was sent to the peer; it is set on the peer connection only when
     * the answer arrives.
     */
    private SessionDescription localDescription = null;
    /**
     * The answer with rewritten SDP; it is applied in handleSetSuccess after the local description
     * succeeds.
     */
    private SessionDescription remoteDescription = null;
    private ChannelListener listener;

    /**
     * Holds at most one pending stats request; it is cleared after each delivery.
     */
    private com.intel.webrtc.base.Callback<ConnectionStats> statsCallback = null;

    /**
     * READY means an offer may be started by connect or connectIfReady; CONNECTED is entered once
     * ICE reports CONNECTED, and dispose or a set failure returns the channel to READY.
     */
    private enum ChannelState {
        CONNECTED, READY
    }

    private ChannelState state;

    /**
     * Last state reported by handleSignalingChange; it is null until the first report, which
     * restartIceWhenStable treats as not STABLE.
     */
    private PeerConnection.SignalingState signalingState = null;
    /**
     * Set when a restart is requested outside STABLE; it is consumed by handleSignalingChange.
     */
    private boolean iceRestartPending = false;
    /**
     * Tells handleSetSuccess to reapply the remote description even though one is already set.
     */
    private boolean iceRestarting = false;

    /**
     * These bitrates are overwritten by connect. Only a value of 0 suppresses a b=AS line, so the
     * MAX_VALUE default still inserts b=AS:2147483647.
     */
    private int maxVideoBitrate = Integer.MAX_VALUE;
    private int minBitrate = 0;
    private int startBitrate = 300;
    private int maxAudioBitrate = Integer.MAX_VALUE;

    // Single thread on which handleSetSuccess() work runs.
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    // Indicate it's in disposing
    private boolean disposing = false;

    // For publishing a local stream.
    PeerConnectionChannel(SocketClient signalingChannel,
            ConferenceClient listener, LocalStream stream) {
        // Delegating here sets the signaling channel and listener and starts the channel in READY.
        this(signalingChannel, listener);
        this.local = true;
        this.stream = stream;
        // hasAudio and hasVideo are inherited fields; for publishing they are copied from the
        // local stream.
        this.hasAudio = stream.hasAudio();
        this.hasVideo = stream.hasVideo();
    }

    PeerConnectionChannel(SocketClient signalingChannel,
            ConferenceClient listener, Stream stream, boolean hasAudio, boolean hasVideo) {
        this(signalingChannel, listener);
        this.stream = stream;
        this.local = false;
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
    }

    private PeerConnectionChannel(SocketClient signalingChannel,
            ConferenceClient listener) {
        this.signalingChannel = signalingChannel;
        this.listener = listener;
        state = ChannelState.READY;
    }

    /**
     * Finds the first rtpmap line for the codec and takes its payload type. It then either appends
     * start and min bitrate parameters to that payload's matching fmtp line or, if none matches,
     * inserts a new fmtp line right after the rtpmap. For example, with "a=rtpmap:96 VP8/90000",
     * start 300 and min 0, and no fmtp for 96, the line "a=fmtp:96 x-google-start-bitrate=300" is
     * added. If there is no rtpmap, the SDP is returned unchanged; otherwise every line, including
     * the last, ends in "\n".
     */
    private String setCodecBitrate(String sdp, String codec, int start, int min) {
        String[] lines = sdp.split("\n");
        int rtpmapIndex = -1;
        boolean foundCodec = false;
        String bitrateSet = "";
        String codecPayloadType = null;
        // Splitting on "\n" leaves any "\r" at the line end, hence the optional "\r". At least one
        // "/digits" group, such as a clock rate, is required after the codec name.
        Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec
                + "(/\\d+)+[\r]?$");
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecPayloadType = codecMatcher.group(1);
                rtpmapIndex = i;
                break;
            }
        }

        if (rtpmapIndex == -1) {
            Logger2.logWarn(
                    "WooGeen-ConferencePeerConnectionChannel",
                    "No rtpmap for " + codec + " codec");
            return sdp;
        } else {
            Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Found " + codec
                    + " rtpmap " + codecPayloadType + " at " + lines[rtpmapIndex]);
        }

        // Only an fmtp line whose first parameter is word characters, "=" and digits counts as
        // existing; any other form leads to a fresh fmtp line being inserted.
        Pattern fmtpPattern = Pattern.compile("^a=fmtp:"+codecPayloadType+" \\w+=\\d+.*[\r]?$");
        for (int i = 0; i < lines.length; i++) {
            Matcher fmtpMatcher = fmtpPattern.matcher(lines[i]);
            if (fmtpMatcher.matches()) {
                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Found " + codec + " " + lines[i]);
                foundCodec = true;
                // The "\r" is stripped before appending and restored after, so CRLF line endings
                // survive the edit.
                String lineEnd = lines[i].endsWith("\r") ? "\r" : "";
                lines[i] = lines[i].substring(0, lines[i].length() - lineEnd.length());
                lines[i] += "; x-google-start-bitrate=" + start;
                // A min of 0 or less omits the min-bitrate parameter.
                if (min > 0) {
                    lines[i] += "; x-google-min-bitrate=" + min;
                }
                lines[i] += lineEnd;
                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Update remote SDP line: " + lines[i]);
                break;
            }
        }

        StringBuilder newSdpBuilder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpBuilder.append(lines[i]).append("\n");
            // Append new bitrate configuration after rtpmap to make sure we will not add duplicate configuration.
            if (!foundCodec && i == rtpmapIndex) {
                bitrateSet = "a=fmtp:" + codecPayloadType
                        + " x-google-start-bitrate=" + start;
                if (min > 0) {
                    bitrateSet += "; x-google-min-bitrate=" + min;
                }

                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel",
                        "Add remote SDP line: " + bitrateSet);
                newSdpBuilder.append(bitrateSet).append("\n");
            }
        }

        return newSdpBuilder.toString();
    }

    /**
     * Builds the envelope {"streamId", "msg"} sent with every signaling message; the streamId is
     * "" once the stream has been cleared.
     */
    private JSONObject wrapMessage(JSONObject msg) throws JSONException {
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("streamId", stream != null ? stream.getId() : "");
        jsonMessage.put("msg", msg);
        return jsonMessage;
    }

    /**
     * Logs only on an actual change.
     */
    private void setState(ChannelState state) {
        if (this.state != state) {
            Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Change State=" + state);
            this.state = state;
        }
    }

    /**
     * This and the next two helpers forward to static setters in the base class, so they are not
     * tied to any one channel instance.
     */
    static void describeAudioCodec(MediaCodec.AudioCodec audioCodec) {
        setPreferredAudioCodec(audioCodec);
    }

    static void describeVideoCodec(MediaCodec.VideoCodec videoCodec) {
        setPreferredVideoCodec(videoCodec);
    }

    static void describeIceServer(PeerConnection.IceServer iceServer) {
        addIceServer(iceServer);
    }

    /**
     * If any, add max average bitrate and stereo parameters to the opus fmtp line.
     *
     * @param sdp
     *            SDP message.
     */
    private String preferOpus(String sdp) {
        String[] lines = sdp.split("\n");
        int mLineIndex = -1;
        String codecPayloadType = null;
        String codec = "opus";
        Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecPayloadType = codecMatcher.group(1);
                mLineIndex = i;
                break;
            }
        }

        if (mLineIndex == -1) {
            Logger2.logWarn(
                    "WooGeen-ConferencePeerConnectionChannel",
                    "No rtpmap for " + codec + " codec");
            return sdp;
        } else {
            Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Found " + codec
                    + " rtpmap " + codecPayloadType + " at " + lines[mLineIndex]);
        }

        Pattern fmtpPattern = Pattern.compile("^a=fmtp:"+codecPayloadType+" \\w+=\\d+.*[\r]?$");
        for (int i = 0; i < lines.length; i++) {
            Matcher fmtpMatcher = fmtpPattern.matcher(lines[i]);
            if (fmtpMatcher.matches()) {
                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Found " + codec + " " + lines[i]);
                String lineEnd = lines[i].endsWith("\r") ? "\r" : "";
                lines[i] = lines[i].substring(0, lines[i].length() - lineEnd.length());
                lines[i] += "; maxaveragebitrate=64000";
                lines[i] += "; stereo=1" + lineEnd;
                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Update remote SDP line: " + lines[i]);
                break;
            }
        }

        StringBuilder newSdpBuilder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpBuilder.append(lines[i]).append("\n");
        }

        return newSdpBuilder.toString();
    }

    /**
     * Restart ICE if peer connection state is STABLE, or this restarting
     * operation will be deferred until peer connection state change to STABLE.
     */
    private synchronized void restartIceWhenStable() {
        // A null signalingState also counts as not STABLE, so the restart waits for
        // handleSignalingChange.
        if (signalingState != PeerConnection.SignalingState.STABLE) {
            iceRestartPending = true;
        } else {
            restartIce();
        }
    }

    /**
     * Restart ICE.
     */
    private void restartIce() {
        Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Ice restarting");
        iceRestarting = true;
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        createOffer();
    }

    String getStreamName() {
        return stream != null ? stream.getName() : "";
    }

    /**
     * Takes effect only in READY and casts the stream to LocalStream, so it is meant for
     * publishing channels. The bitrates must be stored before the answer arrives, because
     * handleSignalingMessage and handleSetSuccess read them.
     */
    void connect(int maxVideoBitrate, int minBitrate, int startBitrate,
            int maxAudioBitrate) {
        if (state == ChannelState.READY) {
            this.maxVideoBitrate = maxVideoBitrate;
            this.minBitrate = minBitrate;
            this.startBitrate = startBitrate;
            this.maxAudioBitrate = maxAudioBitrate;
            addStream((LocalStream) stream);
            createOffer();
        }
    }

    @Override
    public void handleBufferedAmountChange(long dataChannelId) {
    }

    @Override
    public void handleConnectionStats(ConnectionStats con) {
        // A result with no pending request is dropped after logging.
        if (statsCallback == null) {
            Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel",
                    "There is no statsCallback to get StatsReport");
            return;
        }
        if (con == null) {
            statsCallback.onResult((ConnectionStats) null);//Get media stats false
        } else {
            statsCallback.onResult(con);
        }
        // Only support one getStats() now, so we can set it to null eagerly
        // after one getStats() is carried out
        statsCallback = null;
    }

    /**
     * Allows one request in flight; a second caller is answered immediately with null instead of
     * being queued.
     */
    void getStats(com.intel.webrtc.base.Callback<ConnectionStats> callback) {
        if (statsCallback == null) {
            statsCallback = callback;
            getConnectionStats();
        } else {
            Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel",
                    "Last getStats() is still under going, please try it later");
            callback.onResult((ConnectionStats) null);
        }
    }

    /**
     * Dispatches on the message "type". Candidates are added directly or queued depending on
     * remoteDescriptionSet. An answer is rewritten and stored, and then the stored local offer is
     * applied, which starts the handleSetSuccess chain. "bye" disposes the channel, and a JSON
     * error is only printed, so the message is dropped.
     */
    void handleSignalingMessage(String message) {
        try {
            JSONObject jsonMessage = new JSONObject(message);
            String messageType = (String) jsonMessage.get("type");
            if (messageType.equals("candidate")) {
                JSONObject candidateMessage = jsonMessage.getJSONObject("candidate");
                IceCandidate candidate = new IceCandidate(
                        candidateMessage.getString("sdpMid"),
                        candidateMessage.getInt("sdpMLineIndex"),
                        candidateMessage.getString("candidate"));
                if (remoteDescriptionSet) {
                    peerConnection.addIceCandidate(candidate);
                } else {
                   queuedRemoteCandidates.add(candidate);
                }
            } else if (messageType.equalsIgnoreCase("answer")) {
                String sdpString = jsonMessage.getString("sdp");
                //set bandwidth for audio and video
                if (maxAudioBitrate != 0) {
                    // Inserts a b=AS line after the first audio mid line, keeping its line ending:
                    // with maxAudioBitrate 64, "a=mid:audio\r\n" becomes
                    // "a=mid:audio\r\nb=AS:64\r\n".
                    sdpString = sdpString.replaceFirst("a=mid:audio(\r?)\n", "a=mid:audio$1\n"
                            + "b=AS:" + maxAudioBitrate + "$1\n");
                }
                if (maxVideoBitrate != 0) {
                    sdpString = sdpString.replaceFirst("a=mid:video(\r?)\n", "a=mid:video$1\n"
                            + "b=AS:" + maxVideoBitrate + "$1\n");
                }
                // The same start and min bitrates are applied to both VP8 and H264, each only if
                // its rtpmap is present.
                sdpString = setCodecBitrate(sdpString, "VP8", startBitrate, minBitrate);
                sdpString = setCodecBitrate(sdpString, "H264", startBitrate, minBitrate);
                String newSdpMessage = preferOpus(sdpString);
                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "remote SDP update \n"
                        + newSdpMessage);
                // Turns escaped "\/" sequences back into "/" before building the description.
                remoteDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(messageType), newSdpMessage.replaceAll("\\\\/", "/"));
                // Setting the local description only now means the remote one is always applied
                // after it, inside handleSetSuccess.
                peerConnection.setLocalDescription(sdpObserver, localDescription);
            } else if (messageType.equals("offer")) {
                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Receiving an OFFER is unexpected.");
            } else if (messageType.equals("bye")) {
                dispose();
            } else if (messageType.equals("ready")) {
                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Peer connection is ready");
            } else {
                Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Receiving an unexpected message." + message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void handleMessage(DataChannel.Buffer buffer) {
    }

    /**
     * Sends a local candidate once the remote description is set, and queues it otherwise. An "a="
     * prefix is added when missing, so "candidate:1 1 udp ..." is sent as "a=candidate:1 1 udp
     * ...".
     */
    @Override
    public void handleIceCandidate(IceCandidate candidate) {
        Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "onIceCandidates = {" + candidate + "}");
        if (remoteDescriptionSet) {
            JSONObject msgObj = new JSONObject();
            JSONObject candidateObject = new JSONObject();
            try {
                candidateObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
                candidateObject.put("sdpMid", candidate.sdpMid);
                String candidateSdp = candidate.sdp;
                if (candidateSdp.indexOf("a=") != 0) {
                    candidateSdp = "a=" + candidateSdp;
                }
                candidateObject.put("candidate", candidateSdp);
                msgObj.put("type", "candidate");
                msgObj.put("candidate", candidateObject);
                signalingChannel.emitArgsWithData("signaling_message", wrapMessage(msgObj), "", null);
            } catch (JSONException | ConferenceException e) {
                e.printStackTrace();
            }
        } else {
            queuedLocalCandidates.add(candidate);
        }
    }

    @Override
    public void handleAddStream(MediaStream stream) {
        // Anything other than exactly one audio and one video track is logged but still attached.
        Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel",
                "audio" + stream.audioTracks.size() + "  video"
                        + stream.videoTracks.size());
        if (stream.audioTracks.size() != 1 || stream.videoTracks.size() != 1) {
            Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "Weird-looking stream: " + this.stream);
        }

        // Only subscribing channels attach the received media to their remote Stream.
        if (!local && this.stream != null) {
            ((Stream) this.stream).setMediaStream(stream);
        }
    }

    @Override
    public void handleIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel",
                "onIceConnectionChanges newState=" + newState);
        // A CLOSED state before ever connecting is reported as a publish or subscribe failure, but
        // the channel is not disposed here.
        if (newState == PeerConnection.IceConnectionState.CLOSED && state != ChannelState.CONNECTED) {
            if (local) {
                listener.onPublishFailed(stream, "Ice connection state failed");
            } else {
                listener.onSubscribeFailed(stream, "Ice connection state failed");
            }
        }
        // A FAILED state after connecting is reported as a lost connection; in every case FAILED
        // disposes the channel.
        if (newState == PeerConnection.IceConnectionState.FAILED) {
            if (state == ChannelState.CONNECTED) {
                listener.onConnectionLost(stream, "Ice connection state failed");
            }
            dispose();
        }

        // Every transition to CONNECTED, including one after an ICE restart, calls onPublished or
        // onSubscribed again.
        if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            setState(ChannelState.CONNECTED);
            if (local) {
                listener.onPublished(stream);
            } else {
                listener.onSubscribed(stream);
            }
        }
    }

    @Override
    public void handleIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void handleSignalingChange(PeerConnection.SignalingState newState) {
        // Reaching STABLE runs any restart that restartIceWhenStable deferred.
        signalingState = newState;
        if (signalingState == PeerConnection.SignalingState.STABLE
                && iceRestartPending) {
            restartIce();
            iceRestartPending = false;
        }
    }

    @Override
    public void handleCreateSuccess(final SessionDescription sdp) {
        try {
            JSONObject message = new JSONObject();
            // Rewrites the offer by extending opus parameters and removing
            // "a=ice-options:google-ice" lines that end in CRLF. It sends the type in lower case,
            // for example "offer".
            String sdpDescription = preferOpus(sdp.description);
            sdpDescription = sdpDescription.replaceAll(
                    "a=ice-options:google-ice\r\n", "");
            Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "local SDP update \n" + sdpDescription);
            SessionDescription newSdp = new SessionDescription(sdp.type,
                    sdpDescription);
            message.put("type", newSdp.type.toString().toLowerCase(Locale.US));
            message.put("sdp", newSdp.description);
            signalingChannel.emitArgsWithData("signaling_message", wrapMessage(message), "", null);
            // Stored only after the send succeeds; on any exception, the previous localDescription
            // is kept and the error is logged.
            localDescription = newSdp;
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logError("WooGeen-ConferencePeerConnectionChannel", "onCreateSuccesss failed: " + e.getMessage());
        }
    }

    @Override
    public void handleIceConnectionReceivingChange(boolean newState) {
    }

    String getStreamId() {
        return stream != null ? stream.getId() : "";
    }

    @Override
    public void handleRemoveStream(MediaStream stream) {
        if (this.stream != null) {
            ((Stream) this.stream).setMediaStream((MediaStream) null);
        }
    }

    /**
     * Unlike connect, this adds no local stream and leaves the bitrate fields unchanged.
     */
    void connectIfReady() {
        if (state == ChannelState.READY) {
            createOffer();
        }
    }

    @Override
    public void dispose() {
        // Guards against nested calls while teardown is in progress, such as a second dispose
        // arriving during super.dispose.
        if (disposing) {
            Logger2.logWarn("WooGeen-ConferencePeerConnectionChannel", "StreamId="
                    + (stream != null ? stream.getId() : "null") + " already in closing");
            return;
        }

        disposing = true;
        Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel", "StreamId="
                + (stream != null ? stream.getId() : "null") + " dispose");

        super.dispose();

        // Remove reference to stream
        this.stream = null;

        setState(ChannelState.READY);

        disposing = false;
    }

    @Override
    public void handleRenegotiationNeeded() {
    }

    @Override
    public void handleStateChange() {
    }

    // Handled on the executor thread.
    @Override
    public void handleSetSuccess() {
        // A description set succeeds twice per negotiation. The first time, after
        // setLocalDescription, no remote description exists yet, so the answer is applied; the
        // second time, candidates are flushed. Running on the single executor keeps these steps in
        // order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (peerConnection.getRemoteDescription() == null || iceRestarting) {
                        // Max bitrates are applied only when the stream is not a Stream, that is,
                        // for publishing.
                        if (!(stream instanceof Stream)) {
                            // for publish stream
                            setMaxBitrate((LocalStream) stream, maxVideoBitrate, maxAudioBitrate);
                        }
                        peerConnection.setRemoteDescription(sdpObserver,
                                remoteDescription);
                        // Clearing the flag here lets the next success take the flush branch.
                        iceRestarting = false;
                    } else {
                        // remote description is set, flush queued candidates
                        remoteDescriptionSet = true;
                        for (IceCandidate candidate : queuedRemoteCandidates) {
                            peerConnection.addIceCandidate(candidate);
                        }
                        queuedRemoteCandidates.clear();
                        // Sends each locally queued candidate in the same format and with the same
                        // "a=" prefix as handleIceCandidate.
                        for (IceCandidate candidate : queuedLocalCandidates) {
                            JSONObject msgObj = new JSONObject();
                            JSONObject candidateObject = new JSONObject();
                            candidateObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
                            candidateObject.put("sdpMid", candidate.sdpMid);
                            String candidateSdp = candidate.sdp;
                            if (candidateSdp
                                    .indexOf("a=") != 0) {
                                candidateSdp = "a="
                                        + candidateSdp;
                            }
                            candidateObject.put("candidate", candidateSdp);
                            msgObj.put("type", "candidate");
                            msgObj.put("candidate", candidateObject);
                            signalingChannel.emitArgsWithData("signaling_message", wrapMessage(msgObj), "", null);
                        }
                        queuedLocalCandidates.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.logError("WooGeen-ConferencePeerConnectionChannel", "onSetSuccesss failed: " + e.getMessage());
                }
            }
        });
    }

    // Not run on the executor thread.
    @Override
    public void handleCreateFailure() {
        try {
            // A failure to create an offer tears down the whole channel.
            dispose();
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logError("WooGeen-ConferencePeerConnectionChannel", "onCreateFailures failed: " + e.getMessage());
        }
    }

    @Override
    public void handleSetFailure() {
        try {
            // Unlike a create failure, a set failure only returns the state to READY and keeps the
            // connection.
            setState(ChannelState.READY);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logError("WooGeen-ConferencePeerConnectionChannel", "onCreateFailures failed: " + e.getMessage());
        }
    }

    /**
     * Called when the connection type has changed.
     *
     * @param type
     *            New connection type.
     */
    @Override
    public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType type) {
        Logger2.logDebug("WooGeen-ConferencePeerConnectionChannel","onConnectionTypeChanged " + type);
        // Any new connection type other than none requests an ICE restart.
        if (type != NetworkMonitorAutoDetect.ConnectionType.CONNECTION_NONE) {
            restartIceWhenStable();
        }
    }

    /**
     * The ConferenceClient passed to the constructors is stored as this listener. Callbacks fire
     * from handleIceConnectionChange only.
     */
    interface ChannelListener {
        void onPublished(AbstractStream stream);

        void onPublishFailed(AbstractStream stream, String message);

        void onSubscribed(AbstractStream stream);

        void onSubscribeFailed(AbstractStream stream, String message);

        void onConnectionLost(AbstractStream stream, String message);
    }

}
