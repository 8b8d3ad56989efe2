// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real: the token names the server (base64 JSON with "host" and "tokenId"), the
// client holds one connection to it and exchanges one JSON object per line.
package com.intel.webrtc.conference;

import android.util.Base64;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ConferenceClient {
    public interface ConferenceClientObserver {
        void onServerDisconnected();

        void onStreamAdded(RemoteStream stream);

        void onStreamRemoved(RemoteStream stream);

        void onUserJoined(User user);

        void onUserLeft(User user);

        void onMessageReceived(String senderId, String message, boolean broadcast);

        void onRecorderAdded(String recorderId);

        void onRecorderRemoved(String recorderId);

        void onRecorderContinued(String recorderId);

        void onStreamConnectFail(Stream stream);
    }

    private interface Reply {
        void on(JSONObject reply);
    }

    private final ConferenceClientConfiguration configuration;
    private final List<ConferenceClientObserver> observers = new CopyOnWriteArrayList<ConferenceClientObserver>();
    private final Map<Integer, Reply> pending = new ConcurrentHashMap<Integer, Reply>();
    private final Map<String, RemoteStream> remoteStreams = new ConcurrentHashMap<String, RemoteStream>();
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final AtomicInteger seq = new AtomicInteger();
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile PrintWriter out;
    private volatile User myself;

    public ConferenceClient(ConferenceClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addObserver(ConferenceClientObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ConferenceClientObserver observer) {
        observers.remove(observer);
    }

    public void join(String token, final ActionCallback<User> callback) {
        final JSONObject ticket;
        final String[] host;
        try {
            ticket = new JSONObject(new String(Base64.decode(token, Base64.NO_WRAP), StandardCharsets.UTF_8));
            host = ticket.getString("host").split(":");
        } catch (JSONException | IllegalArgumentException e) {
            fail(callback, "invalid token");
            return;
        }
        if (socket != null) {
            fail(callback, "already in a room");
            return;
        }
        // Unlike the SDK's join, which reports through the callback, this connects on the calling
        // thread and can block it for up to 5 s; on Android's main thread the connect throws
        // NetworkOnMainThreadException, which is a RuntimeException and so ends here as the
        // "cannot reach" failure.
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host[0], Integer.parseInt(host[1])), 5000);
            socket = s;
            out = new PrintWriter(s.getOutputStream(), true);
        } catch (IOException | RuntimeException e) {
            fail(callback, "cannot reach the conference server: " + e.getMessage());
            return;
        }
        final Socket joined = socket;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(joined);
            }
        }, "conference-client");
        reader.setDaemon(true);
        reader.start();
        request(put(new JSONObject(), "type", "join", "tokenId", ticket.optString("tokenId")), new Reply() {
            @Override
            public void on(JSONObject reply) {
                if (!reply.optBoolean("ok")) {
                    closeSocket();
                    callback.onFailure(new WoogeenException(reply.optString("error")));
                    return;
                }
                myself = new User(reply.optJSONObject("user"));
                callback.onSuccess(myself);
                JSONArray others = reply.optJSONArray("users");
                for (int i = 0; others != null && i < others.length(); i++) {
                    userJoined(others.optJSONObject(i));
                }
                JSONArray streams = reply.optJSONArray("streams");
                for (int i = 0; streams != null && i < streams.length(); i++) {
                    streamAdded(streams.optJSONObject(i));
                }
            }
        });
    }

    public void leave(final ActionCallback<Void> callback) {
        if (socket == null) {
            fail(callback, "not in a room");
            return;
        }
        request(put(new JSONObject(), "type", "leave"), new Reply() {
            @Override
            public void on(JSONObject reply) {
                closeSocket();
                callback.onSuccess(null);
            }
        });
    }

    public void publish(final LocalCameraStream stream, PublishOptions options, final ActionCallback<Void> callback) {
        if (socket == null || stream == null) {
            fail(callback, "not in a room");
            return;
        }
        request(put(new JSONObject(), "type", "publish", "streamId", stream.getId(),
                "video", stream.hasVideo(), "audio", stream.hasAudio()), answer(callback, null));
    }

    public void unpublish(final LocalCameraStream stream, final ActionCallback<Void> callback) {
        if (socket == null || stream == null) {
            fail(callback, "not in a room");
            return;
        }
        request(put(new JSONObject(), "type", "unpublish", "streamId", stream.getId()), answer(callback, null));
    }

    public void subscribe(final RemoteStream stream, SubscribeOptions options, final ActionCallback<RemoteStream> callback) {
        if (socket == null || stream == null) {
            fail(callback, "not in a room");
            return;
        }
        request(put(new JSONObject(), "type", "subscribe", "streamId", stream.getId()), answer(callback, stream));
    }

    /** The server's "ok" answers the callback with the value, anything else with its error. */
    private static <T> Reply answer(final ActionCallback<T> callback, final T value) {
        return new Reply() {
            @Override
            public void on(JSONObject reply) {
                if (reply.optBoolean("ok")) {
                    callback.onSuccess(value);
                } else {
                    callback.onFailure(new WoogeenException(reply.optString("error")));
                }
            }
        };
    }

    public void unsubscribe(final RemoteStream stream, final ActionCallback<Void> callback) {
        if (socket == null || stream == null) {
            fail(callback, "not in a room");
            return;
        }
        request(put(new JSONObject(), "type", "unsubscribe", "streamId", stream.getId()), new Reply() {
            @Override
            public void on(JSONObject reply) {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * The statistics the server keeps for the stream (what it has relayed); the frame sizes are
     * the stream's own.
     */
    public void getConnectionStats(final Stream stream, final ActionCallback<ConnectionStats> callback) {
        if (socket == null || stream == null) {
            fail(callback, "not in a room");
            return;
        }
        request(put(new JSONObject(), "type", "stats", "streamId", stream.getId()), new Reply() {
            @Override
            public void on(JSONObject reply) {
                if (!reply.optBoolean("ok")) {
                    callback.onFailure(new WoogeenException(reply.optString("error")));
                    return;
                }
                ConnectionStats stats = new ConnectionStats();
                stats.iceStats = new ConnectionStats.ICEStats();
                // These ICE fields describe the signalling TCP socket, not a media connection, and
                // the candidate and transport types are fixed, whereas the SDK takes them from the
                // WebRTC connection's selected candidate pair.
                stats.iceStats.localAddress = socket == null ? "" : String.valueOf(socket.getLocalSocketAddress());
                stats.iceStats.remoteAddress = socket == null ? "" : String.valueOf(socket.getRemoteSocketAddress());
                stats.iceStats.localCandidateType = "host";
                stats.iceStats.remoteCandidateType = "host";
                stats.iceStats.transportType = "tcp";
                // For a local stream the frame size is the configured resolution, not a measured
                // one; frame rate, round-trip time and codec name stay 0 or null.
                if (stream instanceof LocalCameraStream) {
                    LocalCameraStream local = (LocalCameraStream) stream;
                    ConnectionStats.VideoSenderMediaTrackStats track = new ConnectionStats.VideoSenderMediaTrackStats();
                    track.id = stream.getId();
                    track.bytesSent = reply.optLong("bytes");
                    track.packetsSent = reply.optLong("packets");
                    track.frameWidthSent = local.getWidth();
                    track.frameHeightSent = local.getHeight();
                    stats.mediaTracksStatsList.add(track);
                } else {
                    // Any stream that is not local is reported as received, with only the server's
                    // byte and packet counts; lost packets, frame size, frame rates, delay and
                    // codec stay 0 or null, where the SDK would read them from the WebRTC
                    // receiver.
                    ConnectionStats.VideoReceiverMediaTrackStats track = new ConnectionStats.VideoReceiverMediaTrackStats();
                    track.id = stream.getId();
                    track.bytesReceived = reply.optLong("bytes");
                    track.packetsReceived = reply.optLong("packets");
                    stats.mediaTracksStatsList.add(track);
                }
                callback.onSuccess(stats);
            }
        });
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final JSONObject message;
                try {
                    message = new JSONObject(line);
                } catch (JSONException e) {
                    continue;
                }
                callbacks.execute(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(message);
                    }
                });
            }
        } catch (IOException ignored) {
        }
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                boolean wasJoined = socket != null || myself != null;
                closeSocket();
                for (Reply reply : pending.values()) {
                    reply.on(put(new JSONObject(), "ok", false, "error", "disconnected"));
                }
                pending.clear();
                if (wasJoined) {
                    myself = null;
                    for (ConferenceClientObserver observer : observers) {
                        observer.onServerDisconnected();
                    }
                }
            }
        });
    }

    /**
     * Only reply, user_joined, user_left, stream_added, stream_removed and message are handled and
     * any other type is dropped, so this client never calls onRecorderAdded, onRecorderRemoved,
     * onRecorderContinued or onStreamConnectFail, which the SDK's observer receives on recorder
     * and stream-connection events.
     */
    private void dispatch(JSONObject message) {
        String type = message.optString("type");
        if ("reply".equals(type)) {
            Reply reply = pending.remove(message.optInt("seq"));
            if (reply != null) {
                reply.on(message);
            }
        } else if ("user_joined".equals(type)) {
            userJoined(message.optJSONObject("user"));
        } else if ("user_left".equals(type)) {
            User user = users.remove(message.optJSONObject("user").optString("id"));
            if (user != null) {
                for (ConferenceClientObserver observer : observers) {
                    observer.onUserLeft(user);
                }
            }
        } else if ("stream_added".equals(type)) {
            streamAdded(message.optJSONObject("stream"));
        } else if ("stream_removed".equals(type)) {
            RemoteStream stream = remoteStreams.remove(message.optJSONObject("stream").optString("id"));
            if (stream != null) {
                for (ConferenceClientObserver observer : observers) {
                    observer.onStreamRemoved(stream);
                }
            }
        } else if ("message".equals(type)) {
            for (ConferenceClientObserver observer : observers) {
                observer.onMessageReceived(message.optString("from"), message.optString("message"), message.optBoolean("broadcast"));
            }
        }
    }

    private void userJoined(JSONObject json) {
        User user = new User(json);
        users.put(user.getId(), user);
        for (ConferenceClientObserver observer : observers) {
            observer.onUserJoined(user);
        }
    }

    private void streamAdded(JSONObject json) {
        String id = json.optString("id");
        boolean video = json.optBoolean("video", true);
        boolean audio = json.optBoolean("audio", true);
        RemoteStream stream;
        if (json.optBoolean("mix")) {
            RemoteMixedStream mixed = new RemoteMixedStream(id, video, audio);
            JSONArray resolutions = json.optJSONArray("resolutions");
            for (int i = 0; resolutions != null && i < resolutions.length(); i++) {
                JSONObject r = resolutions.optJSONObject(i);
                mixed.addSupportedResolution(r.optInt("height"), r.optInt("width"));
            }
            stream = mixed;
        } else if (json.optBoolean("screen")) {
            stream = new RemoteScreenStream(id, video, audio);
        } else {
            stream = new RemoteStream(id, video, audio);
        }
        stream.setRemoteUserId(json.optString("from"));
        remoteStreams.put(id, stream);
        for (ConferenceClientObserver observer : observers) {
            observer.onStreamAdded(stream);
        }
    }

    private void request(JSONObject message, Reply reply) {
        int n = seq.incrementAndGet();
        pending.put(n, reply);
        put(message, "seq", n);
        PrintWriter w = out;
        if (w == null) {
            pending.remove(n);
            reply.on(put(new JSONObject(), "ok", false, "error", "not connected"));
            return;
        }
        synchronized (w) {
            w.println(message.toString());
        }
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static <T> void fail(ActionCallback<T> callback, String why) {
        callback.onFailure(new WoogeenException(why));
    }

    private static JSONObject put(JSONObject json, Object... keyValues) {
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
