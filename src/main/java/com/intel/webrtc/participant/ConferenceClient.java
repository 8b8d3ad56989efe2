/*
 * Runs one client's session in a media conference. It joins with a Base64 token over the
 * SocketClient signaling connection, then publishes local or RTSP streams, subscribes to remote
 * ones, switches tracks on and off, starts recorders and external outputs, and passes server
 * events on to registered ConferenceClientListener objects. Most actions first check a room state:
 * join moves it from DISCONNECTED to CONNECTING, onJoinSuccess moves it to CONNECTED, and onError
 * or onDisconnected move it back to DISCONNECTED. Requests go out as socket.io emits, and their
 * Ack replies finish the caller's callback or create a PeerConnectionChannel. Publish and
 * subscribe callbacks wait in maps keyed by stream until the channel reports back through
 * onPublished, onSubscribed or their failure methods, which run on a single-thread executor.
 */
package com.intel.webrtc.participant;

import android.text.TextUtils;
import android.util.Base64;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.CameraStream;
import com.intel.webrtc.base.CodecType;
import com.intel.webrtc.base.ConferenceException;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.InvalidTokenException;
import com.intel.webrtc.base.LocalStream;
import com.renvaza.core.log.Logger2;
import com.intel.webrtc.base.MediaStream;
import com.intel.webrtc.base.PublishableStream;
import com.intel.webrtc.base.RtspStream;
import com.intel.webrtc.base.ScreenStream;
import com.intel.webrtc.base.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import io.socket.client.Ack;

/**
  * The ConferenceClient.<p/>
  * It can join a conference, publish a stream or subscribe a stream.
  */
public final class ConferenceClient implements PeerConnectionChannel.ChannelListener, SocketClient.Listener {

    private final static String TAG = "WooGeen-ConferenceClient";
    /**
     * setRoomState and checkRoomState hold this lock while writing or reading roomState, so a
     * state change and a state check never interleave inside those two methods.
     */
    private final Object stateLock = new Object();
    /**
     * Set by join and used at most once: onJoinSuccess calls onSuccess and onError calls
     * onFailure, and both then set it to null so a later event cannot complete the same join
     * twice.
     */
    private ActionCallback<ParticipantInfo> joinCallback;
    private CodecType.VideoCodec defaultVideoCodec = CodecType.VideoCodec.VP8;
    /**
     * subscribe hands its options to subscribeStream through this shared field rather than through
     * a parameter. It is set back to null when subscribeStream finds the room not connected, when
     * the subscribe ack reports error or timeout, and in onSubscribed and onSubscribeFailed. A
     * direct call to subscribeStream reads whatever value is current at that moment.
     */
    private SubscribeOptions subscribeOption = null;
    /**
     * Has a single worker thread, so the publish and subscribe completion runnables run one at a
     * time, in the order they were submitted, and off the thread that reported them.
     */
    private ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds one channel for each local stream published over a peer connection. Lookups match the
     * stream id, or the stream name against LocalStream.getKey(). Entries are added after a
     * successful publish ack and removed by the unpublish ack or by onDisconnected.
     */
    private List<PeerConnectionChannel> publishedChannels = new CopyOnWriteArrayList<PeerConnectionChannel>();
    /**
     * Holds one channel for each subscribed remote stream, matched by stream id. Entries are added
     * after a successful subscribe ack and removed by unsubscribe or onDisconnected.
     */
    private List<PeerConnectionChannel> subscribedChannels = new CopyOnWriteArrayList<PeerConnectionChannel>();
    /**
     * Stores the URLs of RTSP publications as the server returned them in the publish ack. These
     * URLs identify RTSP streams in the duplicate check, in unpublishRtspStream and in
     * sendStreamControl, and every reset of the connection clears the list.
     */
    private List<String> publishedUrls = new CopyOnWriteArrayList<String>();
    private RoomState roomState = RoomState.DISCONNECTED;
    /**
     * Keyed by LocalStream.getKey(). An entry means a publish or unpublish of that stream is still
     * in flight, and while it exists publish and unpublish both refuse the same stream. Values
     * pass through orNoop because ConcurrentHashMap does not accept null values.
     */
    private ConcurrentHashMap<String, ActionCallback<Void>> publishCallbacks = new ConcurrentHashMap<String, ActionCallback<Void>>();
    /**
     * Keyed by remote stream id. An entry marks a subscription in progress and blocks a second
     * subscribeStream call for that stream. It is removed on an error or timeout ack, in
     * onSubscribed and onSubscribeFailed, and by onDisconnected, which fails the callback first.
     */
    private ConcurrentHashMap<String, ActionCallback<Stream>> subscribeCallbacks = new ConcurrentHashMap<String, ActionCallback<Stream>>();
    private List<String> pendingIds = new CopyOnWriteArrayList<String>();
    /**
     * Events reach listeners by iterating this list in the order they were added; addListener does
     * not check for duplicates.
     */
    private List<ConferenceClientListener> listeners = Collections.synchronizedList(new ArrayList<ConferenceClientListener>());
    /**
     * Filled by onJoinSuccess and onUserJoined and pruned by onUserLeft. join, onError,
     * resetConnection and onDisconnected clear it.
     */
    private List<ParticipantInfo> remoteUsers = new CopyOnWriteArrayList<ParticipantInfo>();
    /**
     * Filled by onStreamAdded even before the room is CONNECTED, so that onJoinSuccess can replay
     * the entries to listeners. onStreamRemoved prunes it, and onError, resetConnection and
     * onDisconnected clear it.
     */
    private List<Stream> remoteStreams = new CopyOnWriteArrayList<Stream>();
    /**
     * Built with this client as its listener, so every server event comes back through the
     * Listener overrides below.
     */
    private SocketClient signaling = new SocketClient(this);

    /**
     * CONNECTING lasts from join's connect call until onJoinSuccess or onError. During that time
     * every check that requires CONNECTED fails with a wrong-state message.
     */
    private enum RoomState {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    /**
     * Selects which callback map failPendingCallbacks drains.
     */
    private enum OperationKind {
        PUBLISH, SUBSCRIBE
    }

    /**
     * <p>Default constructor of the conference client.</p>
     * @param config Ice server configuration information.
     */
    public ConferenceClient(IceServerConfig config) {
        // A null config is allowed; addIceServers then falls back to a default IceServerConfig.
        addIceServers(config);
    }

    /**
     * Returns the given callback, or for null a callback whose methods do nothing. This lets the
     * value be stored in a ConcurrentHashMap and later invoked by onPublished or onSubscribed
     * without a null check.
     */
    private <T> ActionCallback<T> orNoop(ActionCallback<T> callback) {
        if (null != callback) {
            return callback;
        }
        return new ActionCallback<T>() {
            @Override
            public void onSuccess(T result) {
            }

            @Override
            public void onFailure(ConferenceException e) {
            }
        };
    }

    /**
     * Reads an ack argument as text and returns "" when the index is negative, args is null or too
     * short, or the slot holds null. For example, with args = {"success"}, index 0 gives "success"
     * and index 1 gives "". Callers can therefore compare the result to "success" without guarding
     * against missing arguments.
     */
    private String stringArg(int index, Object... args) {
        String value = "";
        if (index >= 0 && null != args && args.length >= (index + 1) && null != args[index]) {
            value = args[index].toString();
        }
        return value;
    }

    /**
     * Turns an action code and a direction into a control message: {type: control, payload:
     * {streamId, action}}. For example, outgoing true with code 102 gives action video-out-off,
     * and outgoing false with code 103 gives audio-in-on. Any code outside 101 to 104 throws
     * ConferenceException, which sendStreamControl passes to its callback.
     */
    private JSONObject buildActionMessage(String id, boolean outgoing, int type) throws ConferenceException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("streamId", id);

        // 101: video on, 102: video off, 103: audio on, 104: audio off
        switch (type) {
            case 101:
                payload.put("action", "video-" + (outgoing ? "out" : "in") + "-on");
                break;
            case 102:
                payload.put("action", "video-" + (outgoing ? "out" : "in") + "-off");
                break;
            case 103:
                payload.put("action", "audio-" + (outgoing ? "out" : "in") + "-on");
                break;
            case 104:
                payload.put("action", "audio-" + (outgoing ? "out" : "in") + "-off");
                break;
            default:
                throw new ConferenceException("unknown action message");
        }

        JSONObject json = new JSONObject();
        json.put("type", "control");
        json.put("payload", payload);
        return json;
    }

    /**
     * Calls onFailure with the same exception on every pending callback of the given kind and
     * removes each entry through the iterator, which ConcurrentHashMap allows during iteration.
     * onDisconnected uses this so that no publish, unpublish or subscribe stays unanswered after
     * leaving.
     */
    private void failPendingCallbacks(OperationKind kind, ConferenceException exception) {
        switch (kind) {
            case PUBLISH:
                if (null == publishCallbacks) {
                    return;
                }

                for (Iterator<Map.Entry<String, ActionCallback<Void>>> iter = publishCallbacks.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<String, ActionCallback<Void>> entry = iter.next();
                    if (null != entry.getValue()) {
                        entry.getValue().onFailure(exception);
                    }
                    iter.remove();
                }

                break;

            case SUBSCRIBE:
                if (null == subscribeCallbacks) {
                    return;
                }

                for (Iterator<Map.Entry<String, ActionCallback<Stream>>> iter = subscribeCallbacks.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<String, ActionCallback<Stream>> entry = iter.next();
                    if (null != entry.getValue()) {
                        entry.getValue().onFailure(exception);
                    }
                    iter.remove();
                }

                break;

            default:
                return;
        }
    }

    private void setRoomState(RoomState state) {
        synchronized (stateLock) {
            this.roomState = state;
        }
    }

    /**
     * With no config, a default IceServerConfig supplies the list. Each server is handed to the
     * static PeerConnectionChannel.describeIceServer rather than stored in this client.
     */
    private void addIceServers(IceServerConfig iceServerConfig) {
        List<PeerConnection.IceServer> iceServers;
        if (null == iceServerConfig) {
            iceServers = (new IceServerConfig()).getIceServers();
        } else {
            iceServers = iceServerConfig.getIceServers();
        }

        for (PeerConnection.IceServer iceServer : iceServers) {
            PeerConnectionChannel.describeIceServer(iceServer);
        }
    }

    /**
     * Publishes an RTSP source by URL. No PeerConnectionChannel is created, and the outcome comes
     * from the ack alone. A null stream, an empty URL or a URL already in publishedUrls fails
     * locally before anything is sent.
     */
    private synchronized void publishRtspStream(final RtspStream stream, final ActionCallback<Void> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }
        if (stream == null || stream.getUrl().equals("")) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Cannot publish a null stream or without a url."));
            }
            return;
        }
        if (publishedUrls.contains(stream.getUrl())) {
            Logger2.logInfo(TAG, "Already published the stream with url: " + stream.getUrl());
            if (callback != null) {
                callback.onFailure(new ConferenceException("Cannot publish a published stream."));
            }
            return;
        }
        Logger2.logInfo(TAG, "Publish rtsp stream " + stream.getUrl());
        try {
            JSONObject options = new JSONObject();

            // The state value url, with the source URL sent as the extra data argument, marks a
            // URL publication. publish sends state erizo with empty data for local streams.
            options.put("state", "url");
            JSONObject videoOptions = new JSONObject();
            videoOptions.put("device", "camera");
            // Video is sent as a device object when the stream has video and as false otherwise,
            // the same shape publish uses for local streams.
            options.put("video", (stream.hasVideo() ? videoOptions : false));
            options.put("audio", stream.hasAudio());
            options.put("attributes", stream.getAttributes() == null
                    ? JSONObject.NULL
                    : new JSONObject(stream.getAttributes()));
            // transport and bufferSize are sent only when they differ from their defaults, an
            // empty string and 0.
            if (!stream.getTransport().equals("")) {
                options.put("transport", stream.getTransport());
            }
            if (stream.getBufferSize() != 0) {
                options.put("bufferSize", stream.getBufferSize());
            }

            signaling.emitArgsWithData("publish", options, stream.getUrl(), new Ack() {
                @Override
                public void call(Object... args) {
                    if (!stringArg(0, args).equals("success")) {
                        if (callback != null) {
                            String res = "Server replied with error message:"
                                    + stringArg(1, args);
                            callback.onFailure(new ConferenceException(res));
                        }
                    } else {
                        // The server's second ack argument replaces the stream's URL, and that
                        // returned value goes into publishedUrls. Later duplicate checks, control
                        // messages and unpublish calls all use the server's form of the URL.
                        stream.setUrl(stringArg(1, args));

                        publishedUrls.add(stream.getUrl());

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }
            });
        } catch (ConferenceException | JSONException e) {
            if (callback != null) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        }
    }

    /**
     * Sends one track on/off control message, after checking that the room is connected and that
     * the id names something this client holds. For an outgoing stream that is a published
     * channel's stream id or a published RTSP URL; for an incoming stream it is a subscribed
     * channel's stream id. An unknown id fails with invalid stream and sends nothing. Every
     * exception, including runtime ones from the lookups, ends in callback.onFailure.
     */
    private void sendStreamControl(String id, boolean outgoing,
                                   int type, ActionCallback<Void> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }
        if (null == id || id.equals("")) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("stream id is invalid."));
            }
            return;
        }

        try {
            boolean exists = false;
            if (outgoing) {
                for (int i = 0; i < publishedChannels.size(); i++) {
                    if (publishedChannels.get(i).getStreamId().equals(id)) {
                        exists = true;
                        break;
                    }
                }

                // RTSP publications have no channel, so their URL is checked as the id. This is
                // why the pause and play wrappers pass getUrl() for an RtspStream.
                for (int i = 0; i < publishedUrls.size(); i++) {
                    if (publishedUrls.get(i).equals(id)) {
                        exists = true;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < subscribedChannels.size(); i++) {
                    if (subscribedChannels.get(i).getStreamId().equals(id)) {
                        exists = true;
                        break;
                    }
                }
            }

            if (!exists) {
                if (callback != null) {
                    callback.onFailure(new ConferenceException("invalid stream."));
                }
                return;
            }

            final JSONObject message = buildActionMessage(id, outgoing, type);
            if (null == message) {
                if (null != callback) {
                    callback.onFailure(new ConferenceException("failed to generate JSON message."));
                }
                return;
            }

            // The ack reports success only when its first argument is exactly success; otherwise
            // the second argument is appended to the failure message.
            signaling.emitArgs("customMessage", message, new Ack() {
                @Override
                public void call(Object... args) {
                    String status = stringArg(0, args);
                    if (status.equals("success")) {
                        if (null != callback) {
                            callback.onSuccess(null);
                        }
                    } else {
                        String errmsg = stringArg(1, args);
                        if (null != callback) {
                            callback.onFailure(new ConferenceException("stream setting failed." + errmsg));
                        }
                    }
                }
            });
        } catch (ConferenceException e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        } catch (JSONException e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        } catch (Exception e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        }
    }

    /**
     * Drops the signaling connection and clears the cached users, streams and RTSP URLs. Only when
     * released is true does it go on to onDisconnected, which also closes channels, fails pending
     * callbacks, sets DISCONNECTED and notifies onLeft. leave passes true only when its timer
     * fires.
     */
    private synchronized void resetConnection(boolean released) {
        Logger2.logInfo(TAG, "DisConnect");
        signaling.disconnect();
        remoteUsers.clear();
        remoteStreams.clear();
        publishedUrls.clear();
        if (released) {
            Logger2.logInfo(TAG, "DisConnect expired");
            onDisconnected();
        }
    }

    /**
     * Passing a null callback turns this into a silent test. For example, calling join while
     * CONNECTED reports "Wrong room state: CONNECTED, expected: DISCONNECTED" and returns false.
     */
    private <T> boolean checkRoomState(RoomState state, ActionCallback<T> callback) {
        synchronized (stateLock) {
            if (roomState != state) {
                if (callback != null) {
                    callback.onFailure(new ConferenceException("Wrong room state: " + roomState + ", expected: " + state));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the stream's URL in publishedUrls and sends unpublish with the stream id, not the URL.
     * The URL is removed after any ack, success or not, so a failed unpublish still drops it
     * locally.
     */
    private void unpublishRtspStream(final RtspStream stream, final ActionCallback<Void> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }
        if (stream == null || stream.getId().equals("")) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Stream is invalid."));
            }
            return;
        }

        String url = null;
        boolean existedRtspStream = false;

        for (int i = 0; i < publishedUrls.size(); i++) {
            if (publishedUrls.get(i).equals(stream.getUrl())) {
                url = publishedUrls.get(i);
                existedRtspStream = true;
                break;
            }
        }

        if (!existedRtspStream) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Cannot unpublish a stream which is not published yet."));
            }
            return;
        }

        Logger2.logInfo(TAG, "UnPublish rtsp stream " + stream.getUrl());
        final String newUrl = url;
        try {
            signaling.emitDataWithAck("unpublish", stream.getId(), new Ack() {
                @Override
                public void call(Object... args) {
                    if (stringArg(0, args).equals("success")) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            String res = "Unpublish stream failed because server return invalid ack.";
                            callback.onFailure(new ConferenceException(res));
                        }
                    }

                    // Remove url from published array
                    publishedUrls.remove(newUrl);
                }
            });
        } catch (ConferenceException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Wraps the caller's JSON text as the payload of a message typed sync. Text that is not a JSON
     * object throws JSONException, which sendSyncMessage passes to its callback.
     */
    private JSONObject buildSyncMessage(String data) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("type", "sync");
        result.put("payload", new JSONObject(data));
        return result;
    }

    /**
     * Same wrapping as buildSyncMessage, but the message is typed command; sendCommand is its only
     * caller.
     */
    private JSONObject buildCommandMessage(String data) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("type", "command");
        result.put("payload", new JSONObject(data));
        return result;
    }

    /**
     * <p>Get remote users joined in the conference.</p>
     * @return The array of remote users.
     */ 
    public List<ParticipantInfo> getRemoteUsers() {
        // Returns the live list itself, not a copy, so its contents change as users join and leave
        // and it is emptied by join, errors and disconnects.
        return remoteUsers;
    }

    /**
     * <p>Register a conference event listener.</p>
     * @param listener The conference event listener to listen to conference events.
     */ 
    public void addListener(ConferenceClientListener listener) {
        // Nothing prevents adding the same listener twice; in that case it receives every event
        // twice.
        listeners.add(listener);
    }

    /**
     * <p>Start a recorder for current conference.</p>
     * @param options The options to start the recorder.
     * @param callback Callback to get the record ID.
     */ 
    public void startRecorder(final StreamSettings options, final ActionCallback<TrackInfo> callback) {
        // With options, a non-empty URL is sent as recorderId and otherwise both codecs are sent.
        // A non-empty name is sent as audioStreamId and a non-empty id as videoStreamId. With null
        // options an empty config is sent.
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }

        try {
            JSONObject config = new JSONObject();
            if (null != options) {
                if (!options.getUrl().equals("")) {
                    config.put("recorderId", options.getUrl());
                } else {
                    config.put("audioCodec", options.getAudioCodec().toString());
                    config.put("videoCodec", options.getVideoCodec().toString());
                }
                if (!options.getName().equals("")) {
                    config.put("audioStreamId", options.getName());
                }
                if (!options.getId().equals("")) {
                    config.put("videoStreamId", options.getId());
                }
            }

            signaling.emitArgs("startRecorder", config, new Ack() {
                @Override
                public void call(Object... args) {
                    Logger2.logInfo(TAG, "startRecorder");
                    if (callback == null) {
                        return;
                    }

                    try {
                        if (stringArg(0, args).equals("success")) {
                            // A success ack carries JSON text whose path and recorderId fields
                            // become the TrackInfo name and track id. A reply without those fields
                            // raises JSONException and fails the callback.
                            JSONObject info = new JSONObject(stringArg(1, args));
                            TrackInfo trackInfo = new TrackInfo();
                            trackInfo.setName(info.getString("path"));
                            trackInfo.setTrackId(info.getString("recorderId"));
                            callback.onSuccess(trackInfo);
                        } else {
                            String res = stringArg(1, args);
                            callback.onFailure(new ConferenceException(res));
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onFailure(new ConferenceException("Start recorder failed."));
                        }
                    }
                }
            });
        } catch (ConferenceException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Start recorder failed" + e.getMessage()));
            }
        }
    }

    @Override
    public void onUserJoined(ParticipantInfo participant, int participantId,
                             List<ParticipantInfo> participantIdList) {
        // The user is stored even before the room is CONNECTED, but listeners hear about it only
        // once it is. onJoinSuccess replays only streams, not users.
        remoteUsers.add(participant);
        if (checkRoomState(RoomState.CONNECTED, null)) {
            for (ConferenceClientListener listener : listeners) {
                listener.onUserJoined(participant, participantId, participantIdList);
            }
        } else {
            Logger2.logWarn(TAG, "onUserJoined, not notify(RoomState invalid).");
        }
    }

    /**
     * Completes join. It marks the room CONNECTED, appends the server's user list, passes the
     * local user to joinCallback only when it is non-null, and clears joinCallback. Streams stored
     * by onStreamAdded while still CONNECTING were not announced then, so every listener receives
     * each of them here.
     */
    @Override
    public void onJoinSuccess(ParticipantInfo localUser, List<ParticipantInfo> remoteUsers) {
        setRoomState(RoomState.CONNECTED);
        if (null != remoteUsers) {
            for (ParticipantInfo user : remoteUsers) {
                this.remoteUsers.add(user);
            }
        }

        if (joinCallback != null && localUser != null) {
            joinCallback.onSuccess(localUser);
        }
        joinCallback = null;

        for (ConferenceClientListener listener : listeners) {
        }

        if (!remoteStreams.isEmpty()) {
            for (ConferenceClientListener listener : listeners) {
                for (Stream stream : remoteStreams) {
                    listener.onStreamAdded(stream);
                }
            }
        }
    }
    /**
     * <p>Start a recorder for current conference.</p>
     * @param callback Callback to get the record ID.
     */ 
    public void startRecorder(final ActionCallback<TrackInfo> callback) {
        // The cast selects the StreamSettings overload, which then sends an empty config.
        startRecorder((StreamSettings)null, callback);
    }

    /**
     * <p>Publish a LocalStream or a RtspStream to the conference.</p>
     * @param stream The LocalStream or a RtspStream to publish.
     * @param options The options of the LocalStream published if the stream is a LocalStream.
     * @param callback Callback to indicate the negotiation done or failed.
     */ 
    public synchronized void publish(final PublishableStream stream,
                                     final PublishOptions options,
                                     final ActionCallback<Void> callback) {
        // The state check runs before the RTSP branch, so an RTSP publish is also refused here
        // when the room is not connected.
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }
        if (stream instanceof RtspStream) {
            publishRtspStream((RtspStream) stream, callback);
            return;
        }

        final LocalStream localstream = (LocalStream) stream;

        // A key already in publishCallbacks means an earlier publish or unpublish of this stream
        // has not finished, so a second one is refused.
        if (null == stream || null == localstream.getMediaSource() || publishCallbacks.containsKey(localstream.getKey())) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Cannot publish a null or unpublishing stream."));
            }
            return;
        }

        // Channels are matched by stream name against the stream key, the same key
        // publishCallbacks uses, so a stream already published cannot be published again.
        for (PeerConnectionChannel channel : publishedChannels) {
            if (channel.getStreamName().equals(localstream.getKey())) {
                Logger2.logInfo(TAG, "Already published the stream.");
                if (callback != null) {
                    callback.onFailure(new ConferenceException("Cannot publish a published stream."));
                }
                return;
            }
        }

        Logger2.logInfo(TAG, "Publish stream ");

        boolean customRotate = true;
        if (null != options) {
            // The requested codecs go to static PeerConnectionChannel methods before the channel
            // exists, so they apply to the channel created in the ack.
            PeerConnectionChannel.describeVideoCodec(options.getVideoCodec());
            PeerConnectionChannel.describeAudioCodec(options.getAudioCodec());
            customRotate = options.isEnabled();
        }

        Logger2.logInfo(TAG, "Publish stream customRotate=" + customRotate);

        try {
            JSONObject config = new JSONObject();
            JSONObject information = new JSONObject();

            // Width and height are swapped unless the stream is a CameraStream with rotation
            // enabled. For example, a 640 by 480 camera stream with rotation gives format(640,
            // 480), and a 640 by 480 screen stream gives format(480, 640).
            boolean rotate = (stream instanceof CameraStream) && customRotate;
            Logger2.logInfo(TAG, "Publish stream rotate=" + rotate);
            int wid = rotate ? localstream.getWidth() : localstream.getHeight();
            int hei = rotate ? localstream.getHeight() : localstream.getWidth();
            information.put("device", stream instanceof ScreenStream ? "screen" : "camera");
            information.put("resolution", ResolutionUtil.format(wid, hei));
            config.put("state", "erizo");
            config.put("video", localstream.hasVideo() ? information : false);
            config.put("audio", localstream.hasAudio());
            config.put("attributes", localstream.getAttributes() == null
                    ? JSONObject.NULL
                    : new JSONObject(localstream.getAttributes()));
            // The callback is registered before the emit so that onPublished, which follows the
            // channel's negotiation after the ack, can find it. The error branch of the ack and
            // the catch block remove it again.
            publishCallbacks.put(localstream.getKey(), orNoop(callback));
            signaling.emitArgsWithData("publish", config, "", new Ack() {
                @Override
                public void call(Object... args) {
                    // Only error or timeout counts as failure. Any other first argument, even an
                    // empty one, goes ahead, and the second argument is taken as the
                    // server-assigned stream id.
                    if (stringArg(0, args).equals("error") || stringArg(0, args).equals("timeout")) {
                        publishCallbacks.remove(localstream.getKey());
                        if (null != callback) {
                            String res = "Server replied with error message:" + stringArg(1, args);
                            callback.onFailure(new ConferenceException(res));
                        }
                    } else {
                        localstream.setId(stringArg(1, args));
                        // The channel exists only after a positive ack. The final result of the
                        // publish arrives later through onPublished or onPublishFailed, not
                        // through this ack.
                        PeerConnectionChannel channel = new PeerConnectionChannel(signaling, ConferenceClient.this, (LocalStream) stream);
                        publishedChannels.add(channel);
                        // When options are null, the limits passed are Integer.MAX_VALUE for
                        // maximum bitrate, 0 for minimum bitrate, 300 for maximum frame rate and
                        // Integer.MAX_VALUE for minimum frame rate.
                        channel.connect((null == options ? Integer.MAX_VALUE : options.getMaxBitrate()),
                                     (null == options ? 0 : options.getMinBitrate()),
                                     (null == options ? 300 : options.getMaxFrameRate()),
                                     (null == options ? Integer.MAX_VALUE : options.getMinFrameRate()));
                    }
                }
            });
        } catch (ConferenceException | JSONException e) {
            publishCallbacks.remove(localstream.getKey());
            if (callback != null) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        }
    }

    /**
     * <p>Stop to publish a stream on the conference.</p>
     * @param stream The stream to be stopped. It could be a LocalStream or a RtspStream.
     * @param callback Callback to indicate the operation done.
     */ 
    public synchronized void unpublish(final PublishableStream stream, final ActionCallback<Void> callback) {
        // RTSP streams are handled by URL in unpublishRtspStream. Local streams need a non-empty
        // id and a media source.
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }
        if (stream instanceof RtspStream) {
            unpublishRtspStream((RtspStream) stream, callback);
            return;
        }

        if (null == publishedChannels || stream == null || stream.getId().equals("")
            || null == ((LocalStream)stream).getMediaSource()) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Stream is invalid."));
            }
            return;
        }

        // A pending entry means a publish or another unpublish of this stream is still running, so
        // this call is refused.
        if (publishCallbacks.containsKey(((LocalStream) stream).getKey())) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Can't unpublish the stream during other processes working on it."));
            }
            return;
        }

        for (int i = 0; i < publishedChannels.size(); i++) {
            final PeerConnectionChannel channel = publishedChannels.get(i);
            if (channel.getStreamName().equals(((LocalStream) stream).getKey())) {
                Logger2.logInfo(TAG, "UnPublish" + stream.getId());
                try {
                    // Marks the unpublish as in flight with the same key, which blocks a
                    // concurrent publish of this stream until the ack arrives.
                    publishCallbacks.put(((LocalStream) stream).getKey(), orNoop(callback));
                    signaling.emitDataWithAck("unpublish", stream.getId(), new Ack() {
                        @Override
                        public void call(Object... args) {
                            if (stringArg(0, args).equals("success")) {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            } else {
                                if (callback != null) {
                                    String res = "Unpublish stream failed because server return invalid ack.";
                                    callback.onFailure(new ConferenceException(res));
                                }
                            }
                            // Whatever the ack says, the channel is closed and dropped and the
                            // in-flight mark is cleared, so even a failed unpublish ends the local
                            // peer connection.
                            channel.close();
                            publishedChannels.remove(channel);
                            publishCallbacks.remove(((LocalStream) stream).getKey());
                        }
                    });
                } catch (ConferenceException e) {
                    publishCallbacks.remove(((LocalStream) stream).getKey());
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
                return;
            }
        }
        // No channel's stream name matched the stream key, so nothing was sent.
        if (callback != null) {
            callback.onFailure(new ConferenceException("There is no established peerconection to unpublish stream."));
        }
    }

    // This function will be called when a stream is added in the conference.
    @Override
    public void onStreamAdded(Stream stream) {
        // The stream is stored first so that onJoinSuccess can replay it if it arrived while
        // CONNECTING.
        remoteStreams.add(stream);
        if (checkRoomState(RoomState.CONNECTED, null)) {
            for (ConferenceClientListener listener : listeners) {
                listener.onStreamAdded(stream);
            }
        } else {
            Logger2.logWarn(TAG, "onStreamAdded, not notify(RoomState invalid).");
        }
    }

    /**
     * <p>Subscribe a Remote stream published in the conference.</p>
     * @param stream The remote stream to be subscribed.
     * @param options The subscription options of the remote stream.
     * @param callback Callback to indicate the subscription done or failed.
     */ 
    public synchronized void subscribe(final Stream stream, final SubscribeOptions options, final ActionCallback<Stream> callback) {
        // Validates the options, stores them in subscribeOption and delegates to subscribeStream.
        // Width or height may be non-zero only for a RemoteMixedStream, and at least one of audio
        // and video must be enabled.
        if (stream == null || options == null) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Stream or subscribe option is null."));
            }
            return;
        }

        if ((options.getHeight() != 0 || options.getWidth() != 0)
                && !(stream instanceof RemoteMixedStream)) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Can't set resolution option for a non-mixed stream."));
            }
            return;
        }

        if (!options.isAudioEnabled() && !options.isVideoEnabled()) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Can't subscribe a stream without video and audio."));
            }
            return;
        }

        subscribeOption = options;
        subscribeStream(stream, callback);
    }

    /**
     * <p>Subscribe all the default remote stream published in the conference.</p>
     * @param stream The remote stream to be subscribed.
     * @param callback Callback to indicate the subscription done or failed.
     */ 
    public synchronized void subscribeStream(final Stream stream, final ActionCallback<Stream> callback) {
        // A failed state check also resets subscribeOption, so options from this call do not leak
        // into a later direct subscribeStream call.
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            subscribeOption = null;
            return;
        }

        if (stream == null || stream.getId().equals("")) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Stream is invalid."));
            }
            return;
        }

        // A pending callback for this id means a subscription is already being negotiated.
        if (subscribeCallbacks.containsKey(stream.getId())) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Stream is in subscribing."));
            }
            return;
        }

        for (PeerConnectionChannel channel : subscribedChannels) {
            if (channel.getStreamId().equals(stream.getId())) {
                Logger2.logInfo(TAG, "Already subscribed this stream.");
                if (callback != null) {
                   callback.onFailure(new ConferenceException("Already subscribed this stream."));
                }
                return;
            }
        }

        Logger2.logInfo(TAG, "Subscribe " + stream.getId());
        try {
            // Each track is subscribed only if the stream has it and the options allow it. For
            // example, a stream with audio and video, subscribed with audio disabled, gives audio
            // false and video true; if both end up false, the call fails locally.
            boolean audio = stream.hasAudio();
            boolean video = stream.hasVideo();

            JSONObject information = new JSONObject();

            if (null != subscribeOption) {
                audio &= subscribeOption.isAudioEnabled();
                video &= subscribeOption.isVideoEnabled();

                if (!audio && !video) {
                    if (null != callback) {
                        callback.onFailure(new ConferenceException("Can't subscribe a stream without video and audio."));
                    }
                    return;
                }

                if (video) {
                    // Handle resolution and layout
                    if (subscribeOption.getHeight() != 0 && subscribeOption.getWidth() != 0) {
                        if (stream instanceof RemoteMixedStream) {
                            boolean available = false;
                            List<Hashtable<String, Integer>> layouts =
                                    ((RemoteMixedStream) stream).getLayoutSizes();

                            for (Hashtable<String, Integer> size : layouts) {
                                if (size.get("width") == subscribeOption.getWidth() &&
                                        size.get("height") == subscribeOption.getHeight()) {
                                    available = true;
                                    break;
                                }
                            }

                            if (!available) {
                                if (callback != null) {
                                    callback.onFailure(new ConferenceException("Resolution is not supported."));
                                }
                                return;
                            }

                            if (subscribeOption.getMaxBitrate() > -1) {
                                information.put("layoutId", String.valueOf(subscribeOption.getMaxBitrate()));
                            }
                        }

                        information.put("resolution", ResolutionUtil.format(subscribeOption.getWidth(), subscribeOption.getHeight()));
                    }

                    // Quality level
                    if (stream instanceof RemoteMixedStream && null != subscribeOption.getQualityLevel()) {
                        information.put("quality_level", subscribeOption.getQualityLevel().toString());
                    }
                }
            }

            final boolean audioEnabled = audio;
            final boolean videoEnabled = video;
            JSONObject options = new JSONObject();
            options.put("streamId", stream.getId());
            options.put("audio", audioEnabled);
            options.put("video", videoEnabled ? information : false);

            // The callback is registered before the emit so that onSubscribed can find it by
            // stream id. The error or timeout branch and the catch block remove it.
            subscribeCallbacks.put(stream.getId(), orNoop(callback));

            signaling.emitArgsWithData("subscribe", options, "", new Ack() {
                @Override
                public void call(Object... args) {
                    if (stringArg(0, args).equals("error") || stringArg(0, args).equals("timeout")) {
                        if (null != callback) {
                            String res = "Server replied with error message: " + stringArg(1, args);

                            callback.onFailure(new ConferenceException(res));
                        }

                        subscribeCallbacks.remove(stream.getId());
                        subscribeOption = null;
                    } else {
                        // The video codec is set through a static method before the channel is
                        // created. Without options, defaultVideoCodec (VP8) is used.
                        PeerConnectionChannel.describeVideoCodec(null == subscribeOption ? defaultVideoCodec : subscribeOption.getVideoCodec());

                        // The channel gets the enabled flags computed above. The outcome is
                        // reported later through onSubscribed or onSubscribeFailed.
                        PeerConnectionChannel channel = new PeerConnectionChannel(signaling, ConferenceClient.this, stream, videoEnabled, audioEnabled);
                        subscribedChannels.add(channel);
                        channel.connectIfReady();
                    }
                }
            });
        } catch (ConferenceException | JSONException e) {
            subscribeCallbacks.remove(stream.getId());
            if (callback != null) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        }
    }

    // This function will be called when the publishing is done.
    @Override
    public void onPublished(final MediaStream stream) {
        // Runs on callbackExecutor. It looks up the pending callback by stream key, reports
        // success and removes the entry, which allows a later unpublish or publish of that stream.
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (null == stream) {
                    Logger2.logError(TAG, "onPublishSucceed failed, stream=null");
                    return;
                }

                try {
                    ActionCallback<Void> callback = publishCallbacks.get(stream.getKey());
                    if (null != callback) {
                        callback.onSuccess(null);
                    }

                    publishCallbacks.remove(stream.getKey());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.logWarn(TAG, "onPublishSucceed, exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * <p>Get the statistic information of the LocalStream or the RemoteStream asynchronously.</p>
     * @param stream The stream to get the statistic information.
     * @param callback Callback to get the ConnectionStats of the stream.
     */ 
    public void getStats2(MediaStream stream, ActionCallback<ConnectionStats> callback) {
        // A LocalStream is looked up among published channels and any other stream among
        // subscribed channels, both by stream id. The statistics request is delegated to the
        // matching channel's getStats.
        if (stream == null || stream.getId().equals("")) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Invalid stream."));
            }
            return;
        }

        String id = stream.getId();
        if (stream instanceof LocalStream) {
            for (PeerConnectionChannel channel : publishedChannels) {
                if (channel.getStreamId().equals(id)) {
                    channel.getStats(callback);
                    return;
                }
            }

            if (callback != null) {
                callback.onFailure(new ConferenceException("There is no peerconnection channel to get statistics of the localStream"));
            }
        } else {
            for (PeerConnectionChannel channel : subscribedChannels) {
                if (channel.getStreamId().equals(id)) {
                    channel.getStats(callback);
                    return;
                }
            }

            if (callback != null) {
                callback.onFailure(new ConferenceException("There is no peerconnection channel to get statistics of the stream"));
            }

        }
        return;
    }

    /**
      * This function will be called when publishing failed.
     */
    @Override
    public void onPublishFailed(final MediaStream stream, final String reason) {
        // Runs on callbackExecutor. It passes the reason to the pending callback for the stream
        // key and removes the entry.
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (stream == null) {
                    Logger2.logError(TAG, "onPublishFailed failed, stream=null");
                    return;
                }

                try {
                    ActionCallback<Void> callback = publishCallbacks.get(stream.getKey());
                    if (null != callback) {
                        callback.onFailure(new ConferenceException(reason));
                    }

                   publishCallbacks.remove(stream.getKey());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.logWarn(TAG, "onPublishFailed, exception: " + e.getMessage());
                }
            }
        });
    }

    // This function will be called when there is any error in the conference.
    @Override
    public void onError(String errorMsg) {
        // Marks the room DISCONNECTED, fails any pending join with the server's message, then
        // drops the signaling connection and clears the cached users, streams and RTSP URLs.
        // Published and subscribed channels and pending publish or subscribe callbacks are not
        // touched here.
        setRoomState(RoomState.DISCONNECTED);
        if (null != joinCallback) {
            joinCallback.onFailure(new ConferenceException(errorMsg));
        }
        for (ConferenceClientListener listener : listeners) {
        }
        joinCallback = null;
        signaling.disconnect();
        remoteUsers.clear();
        remoteStreams.clear();
        publishedUrls.clear();
    }

    /**
      * Join a conference.
      * @param token The value to join the conference use.
      * @param sslSettings the SSL settings to join the conference.
      * @param tokenCallback The information about the current joined conference.
     */
    public void join(final String token, final SslOptions sslSettings, final ActionCallback<ParticipantInfo> tokenCallback) {
        Logger2.logInfo(TAG, "Join a conference.");

        // A null or empty token fails with InvalidTokenException before the room state is checked.
        if (null == token || token.equals("")) {
            if (null != tokenCallback) {
                tokenCallback.onFailure(new InvalidTokenException("Invalid token."));
            }
            return;
        }
        if (!checkRoomState(RoomState.DISCONNECTED, tokenCallback)) {
            return;
        }

        try {
            JSONObject tokenObject = new JSONObject();
            // Flag 0 is Base64.DEFAULT. Text that is not valid Base64 throws, and the catch
            // reports the error to tokenCallback.
            String decodeToken = new String(Base64.decode(token, 0));
            Logger2.logInfo(TAG, "Join a conference, token decoded.");
            // The previous session's users are cleared here, before the connection starts.
            remoteUsers.clear();
            signaling.connect(decodeToken, sslSettings);
            setRoomState(RoomState.CONNECTING);
        } catch (Exception e) {
            if (null != tokenCallback) {
                tokenCallback.onFailure(new ConferenceException(e.getMessage()));
            }
        }

        // The callback is stored after the connect call; onJoinSuccess or onError later consume
        // it.
        this.joinCallback = tokenCallback;
    }

    /**
     * <p>Join the conference using the token.</p>
     * @param token The access token used when joining a room.
     * @param callback Callback to get the current joined conference information including this user and all exist users.
     */ 
    public void joinWithToken(final String token, final ActionCallback<ParticipantInfo> callback) {
        // Joins without SSL options.
        this.join(token, null, callback);
    }

    /**
     * <p>Add remote https or rtmp url on which the user is interested.</p>
     * @param url The target URL.
     * @param options Options of the external output.
     * @param callback Callback of the notify.
     */ 
    public void addExternalOutput(final String url, final StreamOptions options, final ActionCallback<SessionInfo> callback) {
        // Requires a connected room and a non-empty url. A non-empty label is sent as streamId and
        // the media id as callId.
        if (roomState != RoomState.CONNECTED) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Conference is not connected."));
            }
            return;
        }

        JSONObject message = new JSONObject();

        try {
            if (null == url || url.equals("")) {
                if (null != callback) {
                    callback.onFailure(new ConferenceException("Target URL is NULL."));
                }
                return;
            }

            message.put("url", url);
            if (options != null) {
                if (!TextUtils.isEmpty(options.getLabel())) {
                    message.put("streamId", options.getLabel());
                }

                message.put("callId", options.getMediaId());
            }

            signaling.emitArgs("addExternalOutput", message, new Ack() {
                @Override
                public void call(Object... args) {
                    if (!args[0].toString().equals("success")) {
                        if (null != callback) {
                            String res = "Server replied with error message:"
                                    + args[1].toString();
                            callback.onFailure(new ConferenceException(res));
                        }
                        return;
                    }

                    try {
                        Logger2.logInfo(TAG, "addExternalOutput succeeded: " + args[1].toString());
                        // A success reply carries JSON text; its url field becomes the SessionInfo
                        // user id and its subscriptionId becomes the room token. That
                        // subscriptionId is what removeExternalOutput later expects.
                        JSONObject resp = new JSONObject(args[1].toString());
                        SessionInfo session = new SessionInfo();
                        session.setUserId(resp.getString("url"));
                        session.setRoomToken(resp.getString("subscriptionId"));

                        if (null != callback) {
                            callback.onSuccess(session);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        if (null != callback) {
                            callback.onFailure(new ConferenceException(e.getLocalizedMessage()));
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getLocalizedMessage()));
            }
        } catch (ConferenceException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onFailure(e);
            }
        }
    }

    @Override
    public void onStreamError(String id, String info) {
        // Finds the failed stream among published channels and unpublishes it, then among
        // subscribed channels and unsubscribes it, both without callbacks. If a match was found,
        // listeners receive onStreamFailed with the info text.
        MediaStream stream = null;
        for (PeerConnectionChannel channel : publishedChannels) {
            if (channel.getStreamId().equals(id)) {
                stream = channel.stream;
                unpublish((LocalStream) stream, null);
                break;
            }
        }
        for (PeerConnectionChannel channel : subscribedChannels) {
            if (channel.getStreamId().equals(id)) {
                stream = channel.stream;
                unsubscribe((Stream) stream, null);
                break;
            }
        }
        if (stream != null) {
            for (ConferenceClientListener listener : listeners) {
                listener.onStreamFailed(stream, new ConferenceException(info));
            }
        }
        Logger2.logError(TAG, "No peerconnection found.");
    }

    @Override
    public void onStreamUpdated(String streamId, String type, String data) {
        // Only the first remote stream with a matching id is handled. Only a RemoteMixedStream
        // receiving VideoLayoutChanged passes its data to updateLayout; anything else is logged
        // and ignored.
        for (int i = 0; i < remoteStreams.size(); i++) {
            Stream stream = remoteStreams.get(i);
            if (stream.getId().equals(streamId)) {
                if (!(stream instanceof RemoteMixedStream)) {
                    Logger2.logInfo(TAG, "Stream update event only supports mixed stream");
                    return;
                }
                if (!type.equals("VideoLayoutChanged")) {
                    Logger2.logInfo(TAG, "Unsupported event");
                    return;
                }
                ((RemoteMixedStream) stream).updateLayout(data);
                return;
            }
        }
    }

    @Override
    public void onStatusReport(String type, String subType, String from, String to, String data) {
        // The five strings are passed on to onServerEvent in the same order.
        for (ConferenceClientListener listener : listeners) {
            listener.onServerEvent(type, subType, from, to, data);
        }
    }

    @Override
    public void onCustomMessage(String streamId, String action, boolean isOutgoing) {
        // Forwards each custom stream message with its direction flag to every listener's
        // onStreamEvent.
        for (ConferenceClientListener listener : listeners) {
            listener.onStreamEvent(streamId, action, isOutgoing);
        }
    }

    @Override
    public void onStreamOnOff(String streamId, String kind, boolean on, boolean incoming) {
        // Only remote streams are searched. A kind of video or audio sets the matching active
        // flag; any other kind leaves both flags alone but is still reported to listeners. An
        // unknown stream id produces no event.
        Stream stream = null;
        for (Stream s : remoteStreams) {
            if (s.getId().equals(streamId)) {
                stream = s;
                if ("video".equals(kind)) {
                    stream.setVideoActive(on);
                } else if ("audio".equals(kind)) {
                    stream.setAudioActive(on);
                }
                break;
            }
        }
        if (null == stream) {
            return;
        }
        for (ConferenceClientListener listener : listeners) {
            listener.onStreamTrackChanged(stream, kind);
        }
    }

    @Override
    public void onVadInfo(Map<String, Integer> volumes) {
        // Passes the volume map unchanged to every listener.
        for (ConferenceClientListener listener : listeners) {
            listener.onVolumeChanged(volumes);
        }
    }

    @Override
    public void onLiveShowOutputs(Set<String> activeTalkerSet) {
        // Passes the active-talker set unchanged to every listener's onActiveSpeakers.
        for (ConferenceClientListener listener : listeners) {
            listener.onActiveSpeakers(activeTalkerSet);
        }
    }

    /**
     * This function will be called when receiving a signaling message.
     * @param publish Is a publish operation.
     * @param peerId The ID of the peer connection.
     * @param message The signaling message.
     */
    @Override
    public void onSignalingMessage(boolean publish, String peerId, String message) {

        // The publish flag chooses the channel list, and peerId is matched against each channel's
        // stream id. The message goes to the first match, and a message for an unknown id is
        // dropped.
        List<PeerConnectionChannel> channels;
        if (publish) {
            channels = publishedChannels;
        } else {
            channels = subscribedChannels;
        }

        for (PeerConnectionChannel channel : channels) {
            if (channel.getStreamId().equals(peerId)) {
                channel.handleSignalingMessage(message);
                break;
            }
        }
    }

    /**
     * This function will be called when disconnected from the conference.
     */
    @Override
    public void onDisconnected() {
        // The room is marked DISCONNECTED first so that calls made from listener callbacks see the
        // new state. The head channel is then closed and removed until each list is empty, pending
        // callbacks are failed, the caches are cleared and onLeft is sent.
        setRoomState(RoomState.DISCONNECTED);
        while (publishedChannels != null && publishedChannels.size() > 0) {
            PeerConnectionChannel publishedChannel = publishedChannels.get(0);
            publishedChannel.close();
            publishedChannels.remove(publishedChannel);
        }
        while (subscribedChannels != null && subscribedChannels.size() > 0) {
            PeerConnectionChannel subscribedChannel = subscribedChannels.get(0);
            subscribedChannel.close();
            subscribedChannels.remove(subscribedChannel);
        }

        // Fails every publish or unpublish still waiting in publishCallbacks, so callers are not
        // left without an answer.
        if (null != publishCallbacks && publishCallbacks.size() > 0) {
            failPendingCallbacks(OperationKind.PUBLISH, new ConferenceException("Left conference before publish or unpublish complete."));
        }

        if (null != subscribeCallbacks && subscribeCallbacks.size() > 0) {
            failPendingCallbacks(OperationKind.SUBSCRIBE, new ConferenceException("Left conference before subscribe complete."));
        }

        remoteUsers.clear();
        remoteStreams.clear();
        publishedUrls.clear();

        for (ConferenceClientListener listener : listeners) {
            listener.onLeft();
        }
    }

    /**
     * <p>Stop a recorder for current conference.</p>
     * @param options The options to stop the recorder.
     * @param callback Callback to get the record ID.
     */ 
    public void stopRecorder(final StreamSettings options, final ActionCallback<TrackInfo> callback) {
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }

        try {
            JSONObject config = new JSONObject();
            // A recorder can only be stopped by id. The id comes from options.getUrl(), the same
            // field startRecorder sends as recorderId.
            if (null == options || options.getUrl().equals("")) {
                if (callback != null) {
                    callback.onFailure(new ConferenceException("Stop recorder failed. Need options."));
                }
                return;
            } else {
                config.put("recorderId", options.getUrl());
            }

            signaling.emitArgs("stopRecorder", config, new Ack() {
                @Override
                public void call(Object... args) {
                    Logger2.logInfo(TAG, "stopRecorder");
                    if (callback == null) {
                        return;
                    }
                    try {
                        if (stringArg(0, args).equals("success")) {
                            // A success reply carries JSON text whose recorderId field becomes the
                            // track id; no path is read here.
                            JSONObject info = new JSONObject(stringArg(1, args));
                            TrackInfo trackInfo = new TrackInfo();
                            trackInfo.setTrackId(info.getString("recorderId"));
                            callback.onSuccess(trackInfo);
                        } else {
                            String res = stringArg(1, args);
                            callback.onFailure(new ConferenceException(res));
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onFailure(new ConferenceException("Stop recorder failed."));
                        }
                    }
                }
            });
        } catch (ConferenceException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new ConferenceException("Stop recorder failed." + e.getMessage()));
            }
        }
    }

    /**
     * This function will be called when someone left the conference.
     * @param participant The conference participant.
     * @param participantId The current number of conference participants.
     * @param participantIdList The user-id list of the conference.
     */
    @Override
    public void onUserLeft(ParticipantInfo participant, int participantId, List<ParticipantInfo> participantIdList) {
        // Users are matched by id, and listeners receive the stored ParticipantInfo rather than
        // the argument. Removing during the loop works because CopyOnWriteArrayList iterates over
        // a snapshot. An unknown id does nothing.
        for (ParticipantInfo user : remoteUsers) {
            if (user.getId().equals(participant.getId())) {
                for (ConferenceClientListener listener : listeners) {
                    listener.onUserLeft(user, participantId, participantIdList);
                }
                remoteUsers.remove(user);

                break;
            }
        }
    }

    /**
     * <p>Leave a conference.</p>
     * @param callback Callback to indicate the leaving operation done.
     */ 
    public void leave(final ActionCallback<Void> callback) {
        // Finishes either on the server's ack or after a 3 * 1000 ms timer, whichever comes first.
        // The ack cancels the timer and resets without calling onDisconnected. The timer path
        // resets with released true, which also runs onDisconnected.
        if (!checkRoomState(RoomState.CONNECTED, callback)) {
            return;
        }

        try {
            Logger2.logInfo(TAG, "Send leave msg");

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger2.logInfo(TAG, "Send leave msg expired");

                    resetConnection(true);
                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                }
            }, 3 * 1000);

            signaling.emitWithAck("leave", new Ack() {
                @Override
                public void call(Object... args) {
                    Logger2.logInfo(TAG, "Leave done");

                    timer.cancel();

                    resetConnection(false);
                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                }
            });
        } catch (ConferenceException e) {
            // If the leave message cannot be emitted, the connection is still reset locally before
            // the failure is reported.
            resetConnection(false);
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Pause the video of local camera stream published in the conference.
     * @param stream The stream published in the conference.
     * @param callback Callback to indicate the notification sent.
     */
    public void pauseVideo(final PublishableStream stream, final ActionCallback<Void> callback) {
        if (null == stream) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Cannot pause video on a NULL stream."));
            }
            return;
        }
        // RTSP publications are identified by URL, so that URL is used as the id. Code 102 with
        // outgoing true produces video-out-off.
        String id = stream instanceof RtspStream ? ((RtspStream)stream).getUrl() : stream.getId();
        sendStreamControl(id, true, 102, callback);
    }
    /**
     * <p>Unsubscribe a remote stream published in the conference.</p>
     * @param stream The remote stream published in the conference.
     * @param callback Callback to indicate the unsubscribe operation done.
     */ 
    public synchronized void unsubscribe(Stream stream, ActionCallback<Void> callback) {
        // Sends unsubscribe without waiting for an ack. The channel is closed and removed, and
        // success is reported right after the emit. An invalid stream throws a
        // ConferenceException, which the catch block passes to the callback.
        try {
            if (!checkRoomState(RoomState.CONNECTED, callback)) {
                return;
            }
            if (null == subscribedChannels || stream == null || stream.getId()
                .equals("")) {
                throw new ConferenceException("Stream is invalid.");
            }

            for (int i = 0; i < subscribedChannels.size(); i++) {
                PeerConnectionChannel channel = subscribedChannels.get(i);
                if (channel.getStreamId().equals(stream.getId())) {
                    Logger2.logInfo(TAG, "UnSubscribe" + stream.getId());
                    signaling.emitData("unsubscribe", stream.getId());
                    channel.close();
                    subscribedChannels.remove(channel);

                    if (callback != null) {
                        callback.onSuccess(null);
                    }

                    return;
                }
            }
           if (callback != null) {
                callback.onFailure(new ConferenceException("Invalid remote stream."));
            }
        } catch (ConferenceException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * This function will be called when the subscription is done.
     * @param stream The remote stream subscribed to.
     */
    @Override
    public void onSubscribed(final MediaStream stream) {
        // Runs on callbackExecutor. It reports the subscribed stream to the callback registered
        // under its id, removes the entry and resets subscribeOption for the next subscribe.
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (null == stream) {
                    Logger2.logError(TAG, "onSubscribeSucceed failed, stream=null");
                    return;
                }

                try {
                    ActionCallback<Stream> callback = subscribeCallbacks.get(stream.getId());
                    if (null != callback) {
                        callback.onSuccess((Stream)stream);
                    }

                    subscribeCallbacks.remove(stream.getId());

                    // Reset subscribe options
                    subscribeOption = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.logWarn(TAG, "onSubscribeSucceed, exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * This function will be called when subscription failed.
     * @param stream The remote stream which failed to subscribe.
     * @param reason The error reason.
     */
    @Override
    public void onSubscribeFailed(final MediaStream stream, final String reason) {
        // Runs on callbackExecutor. It fails the callback registered under the stream id with the
        // reason, then removes the entry and resets subscribeOption.
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (stream == null) {
                    Logger2.logError(TAG, "onSubscribeFailed failed, stream=null");
                    return;
                }

                try {
                    final ActionCallback<Stream> callback = subscribeCallbacks.get(stream.getId());
                    if (null != callback) {
                        callback.onFailure(new ConferenceException(reason));
                    }

                    subscribeCallbacks.remove(stream.getId());
                    subscribeOption = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.logWarn(TAG, "onSubscribeFailed, exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * This function will be called when a stream is removed from the conference.
     * @param streamId The ID of the remote stream removed from the conference.
     */
    @Override
    public void onStreamRemoved(String streamId) {
        // Listeners receive the stored Stream object before it is dropped from remoteStreams. An
        // unknown id does nothing.
        for (Stream remoteStream : remoteStreams) {
            if (remoteStream.getId().equals(streamId)) {
                for (ConferenceClientListener listener : listeners) {
                    listener.onStreamRemoved(remoteStream);
                }
                remoteStreams.remove(remoteStream);
                break;
            }
        }
    }

    /**
     * <p>Remove the url of remote add output.</p>
     * @param subscribeId The Id was returned by addExternalOutput.
     * @param callback Callback of the notify.
     */ 
    public void removeExternalOutput(final String subscribeId, final ActionCallback<Void> callback) {
        // Requires a connected room and the non-empty subscriptionId returned by
        // addExternalOutput. The current time in milliseconds is sent as callId.
        if (roomState != RoomState.CONNECTED) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Conference is not connected."));
            }
            return;
        }

        JSONObject message = new JSONObject();

        try {
            if (null == subscribeId || subscribeId.equals("")) {
                if (null != callback) {
                    callback.onFailure(new ConferenceException("Subscribe Id is invalid."));
                }
                return;
            }

            message.put("subscriptionId", subscribeId);
            message.put("callId", System.currentTimeMillis());

            signaling.emitArgs("removeExternalOutput", message, new Ack() {
                @Override
                public void call(Object... args) {
                    if (!args[0].toString().equals("success")) {
                        if (null != callback) {
                            String res = "Server replied with error message:"
                                    + args[1].toString();
                            callback.onFailure(new ConferenceException(res));
                        }
                        return;
                    }
                    Logger2.logInfo(TAG,
                              "removeExternalOutput succeeds: "
                                      + args[1].toString());

                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getLocalizedMessage()));
            }
        } catch (ConferenceException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onFailure(e);
            }
        }
    }

    @Override
    public void onSyncMessage(String id, String kind, boolean enabled) {
        // Forwards the stream id, track kind and enabled flag to every listener's
        // onStreamAbilityChanged.
        for (ConferenceClientListener listener : listeners) {
            listener.onStreamAbilityChanged(id, kind, enabled);
        }
    }

    /**
     * Does nothing; the room state and caches are left as they are while the signaling connection
     * reconnects.
     */
    @Override
    public void onReconnecting() {
    }

    /**
     * Play the video of local camera stream published in the conference.
     * @param stream The stream published in the conference.
     * @param callback Callback to indicate the notification sent.
     */
    public void playVideo(final PublishableStream stream, final ActionCallback<Void> callback) {
        if (null == stream) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Cannot play video on a NULL stream."));
            }
            return;
        }
        // Code 101 with outgoing true produces video-out-on. An RTSP publication is addressed by
        // its URL.
        String id = stream instanceof RtspStream ? ((RtspStream)stream).getUrl() : stream.getId();
        sendStreamControl(id, true, 101, callback);
    }

    /**
     * Pause the audio of a remote stream published in the conference.
     * @param stream The remote stream published in the conference.
     * @param callback Callback to indicate the notification sent.
     */
    public void pauseAudio(Stream stream, final ActionCallback<Void> callback) {
        if (null == stream) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Cannot pause audio on a NULL stream."));
            }
            return;
        }
        // Addresses a subscribed stream, so outgoing is false. Code 104 produces audio-in-off.
        sendStreamControl(stream.getId(), false, 104, callback);
    }

    /**
     * Pauses the audio of a local camera stream.
     * @param stream The local stream publish in the conference
     * @param callback Callback to indicate the notification sent.
     */
    public void pauseAudioOf(PublishableStream stream, final ActionCallback<Void> callback) {
        if (null == stream) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Cannot pause audio on a NULL stream."));
            }
            return;
        }
        // Addresses a local or RTSP publication. Code 104 with outgoing true produces
        // audio-out-off.
        String id = stream instanceof RtspStream ? ((RtspStream)stream).getUrl() : stream.getId();
        sendStreamControl(id, true, 104, callback);
    }

    /**
     * Play the audio of a remote stream published in the conference.
     * @param stream The remote stream published in the conference.
     * @param callback Callback to indicate the notification sent.
     */
    public void playAudio(Stream stream, final ActionCallback<Void> callback) {
        if (null == stream) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Cannot play audio on a NULL stream."));
            }
            return;
        }
        // Addresses a subscribed stream. Code 103 with outgoing false produces audio-in-on.
        sendStreamControl(stream.getId(), false, 103, callback);
    }

    /**
     * Plays the audio of a local camera stream.
     * @param stream The local stream publish in the conference
     * @param callback Callback to indicate the notification sent.
     */
    public void playAudioOf(PublishableStream stream, final ActionCallback<Void> callback) {
        if (null == stream) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Cannot play audio on a NULL stream."));
            }
            return;
        }
        // Code 103 with outgoing true produces audio-out-on. An RTSP publication is addressed by
        // its URL.
        String id = stream instanceof RtspStream ? ((RtspStream)stream).getUrl() : stream.getId();
        sendStreamControl(id, true, 103, callback);
    }

    /**
     * This class is used to listen for conference events.
     */
    public interface ConferenceClientListener {

        /**
         * Invoked when someone joined the conference.
         *
         * @param participant
         *            The conference participant.
         * @param participantId
         *            The ID of the conference participant.
         * @param participantIdList
         *            The user-id list of the conference.
         **/
        void onUserJoined(ParticipantInfo participant, int participantId, List<ParticipantInfo> participantIdList);

        /**
         * Invoked when a new stream is added to server.
         * @param stream The stream received from server.
         **/
        void onStreamAdded(Stream stream);

        /**
         * Invoked when a track of a stream is turned on or off.
         * @param stream The stream received from server.
         * @param codecType Kind of the modified track.
         **/
        void onStreamTrackChanged(Stream stream, String codecType);

        /**
         * Invoked when a stream failed.
         * @param stream The failed stream.
         * @param exception The failure.
         **/
        void onStreamFailed(MediaStream stream, ConferenceException exception);

        /**
         * Invoked when there are updates about the conference.
         */
        void onServerEvent(String userId, String role, String action, String type, String message);

        /**
         * Invoked when there is a custom message for one stream.
         * @param streamId Id of the stream.
         * @param action Message received from server.
         * @param publish Message belong to local/remote.
         */
        void onStreamEvent(String streamId, String action, boolean publish);

        /**
         * Invoked when the volume changes.
         * @param volumes VAD information.
         */
        void onVolumeChanged(Map<String, Integer> volumes);

        /**
         * Invoked when the active speakers change.
         * @param activeSpeakers Active speaker set.
         */
        void onActiveSpeakers(Set<String> activeSpeakers);

        /**
         * Invoked when user left the conference.
         * @param participantMap The conference participant.
         * @param participantId The ID of the conference participant.
         * @param participantIdList The user-id list of the conference.
         */
        void onUserLeft(ParticipantInfo participantMap, int participantId, List<ParticipantInfo> participantIdList);

        /**
         * Invoked when the stream is removed.
         * @param stream The stream to be removed from server.
         **/
        void onStreamRemoved(Stream stream);

        /**
         * Invoked when the stream is muted.
         * @param streamId The stream id to be muted.
         **/
        void onStreamMuted(String streamId);

        /**
         * Invoked when the stream get back.
         * @param streamId The stream id to be unmuted.
         **/
        void onStreamUnmuted(String streamId);

        /**
         * Invoked when the stream ended.
         * @param subscriptionId The stream id to be ended.
         **/
        void onStreamEnded(String subscriptionId);

        /**
         * Invoked from onSyncMessage with the stream id, the track kind and whether it is enabled.
         */
        void onStreamAbilityChanged(String streamId, String kind, boolean enabled);

        /**
         * Invoked when left the conference.
         */
        void onLeft();
    }

    /**
     * <p>Send data of Synchronization to a conference.</p>
     * @param data The Data of Synchronization to a conference.
     * @param callback Callback to indicate the request is sent successfully.
     */
    public void sendSyncMessage(String data, final ActionCallback<Void> callback) {
        // Does not check the room state. The data must be the text of a JSON object, which is sent
        // as the payload of a sync-typed customMessage. The ack is read with stringArg, as in
        // sendStreamControl.
        if (TextUtils.isEmpty(data)) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("Sync data must not be empty"));
            }
            return;
        }
        try {
            final JSONObject message = buildSyncMessage(data);
            final ActionCallback<Void> innerCallback = callback;

            if (null == message) {
                if (null != innerCallback) {
                    innerCallback.onFailure(new ConferenceException("failed to generate sync JSON message."));
                }
                return;
            }
            signaling.emitArgs("customMessage", message, new Ack() {
                @Override
                public void call(Object... args) {
                    String status = stringArg(0, args);
                    if (status.equals("success")) {
                        if (null != innerCallback) {
                            innerCallback.onSuccess(null);
                        }
                    } else {
                        String errmsg = stringArg(1, args);
                        if (null != innerCallback) {
                            innerCallback.onFailure(new ConferenceException("stream setting failed." + errmsg));
                        }
                    }
                }
            });
        } catch (ConferenceException e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        } catch (JSONException e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        } catch (Exception e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        }
    }

    @Override
    public void onConnectionLost(MediaStream stream, String info) {
        // Passes the affected stream and the info text to listeners through onStreamFailed. No
        // channel is closed here.
        for (ConferenceClientListener listener : listeners) {
            listener.onStreamFailed(stream, new ConferenceException(info));
        }
    }

    @Override
    public void onRecordingStarted(String id) {
        // A recording start is reported to listeners through onStreamMuted with the same id.
        for (ConferenceClientListener listener : listeners) {
            listener.onStreamMuted(id);
        }
    }

    @Override
    public void onRecordingStopped(String id) {
        // A recording stop is reported to listeners through onStreamUnmuted with the same id.
        for (ConferenceClientListener listener : listeners) {
            listener.onStreamUnmuted(id);
        }
    }

    @Override
    public void onOutputRemoved(String id) {
        // A removed output is reported to listeners through onStreamEnded with its id.
        for (ConferenceClientListener listener : listeners) {
            listener.onStreamEnded(id);
        }
    }

    /**
     * <p>Send a command to a conference.</p>
     * @param data The command data.
     * @param callback Callback to indicate the request is sent successfully.
     */
    public void sendCommand(String data, final ActionCallback<Void> callback) {
        // Does not check the room state. The data must be the text of a JSON object and is sent as
        // the payload of a command-typed customMessage. A non-success ack fails the callback with
        // its second argument appended.
        if (TextUtils.isEmpty(data)) {
            if (null != callback) {
                callback.onFailure(new ConferenceException("command data must not be empty"));
            }
            return;
        }
        try {
            final JSONObject message = buildCommandMessage(data);
            final ActionCallback<Void> innerCallback = callback;

            if (null == message) {
                if (null != innerCallback) {
                    innerCallback.onFailure(new ConferenceException("failed to generate command JSON message."));
                }
                return;
            }
            signaling.emitArgs("customMessage", message, new Ack() {
                @Override
                public void call(Object... args) {
                    String status = stringArg(0, args);
                    if (status.equals("success")) {
                        if (null != innerCallback) {
                            innerCallback.onSuccess(null);
                        }
                    } else {
                        String errmsg = stringArg(1, args);
                        if (null != innerCallback) {
                            innerCallback.onFailure(new ConferenceException("send command failed." + errmsg));
                        }
                    }
                }
            });
        } catch (ConferenceException e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        } catch (JSONException e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        } catch (Exception e) {
            if (null != callback) {
                callback.onFailure(new ConferenceException(e.getMessage()));
            }
        }
    }
}
