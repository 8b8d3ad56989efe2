/*
 * Stand-in for the group-call conference server (an Intel CS for WebRTC / Woogeen MCU with its REST
 * manager), which cannot be had: on 127.0.0.1 at free ports it answers the manager requests the app
 * makes through com.iqiyi.hydra.room.Utils (createRoom/, createToken/, getUsers/<room>, signed with
 * an MAuth header) and keeps rooms, their users and published streams for the clients of the
 * conference SDK stand-in (one JSON object per line over TCP; the token names this server). Each
 * room has one mixed stream; a client that joins gets the room's users and streams, and the others
 * are told when it joins, publishes, unpublishes and leaves. No media flows.
 * Point the app at it with RtcConfig.getInstance().setMcuServerUrl(server.url()).
 */
package stubs.conference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ConferenceServer implements AutoCloseable {

    /** A room: its users (connected clients) and the streams they published. */
    static class Room {
        final String id;
        final String name;
        final List<Client> clients = new CopyOnWriteArrayList<>();
        final Map<String, JSONObject> streams = new ConcurrentHashMap<>();

        Room(String id, String name) {
            this.id = id;
            this.name = name;
        }

        JSONObject mix() throws JSONException {
            return new JSONObject().put("id", id + "-mix").put("from", "").put("mix", true)
                    .put("video", true).put("audio", true)
                    .put("resolutions", new JSONArray().put(new JSONObject().put("width", 640).put("height", 480)));
        }
    }

    private final HttpServer http;
    private final ServerSocket sockets;
    private final AtomicLong ids = new AtomicLong(1);
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();   // tokenId -> {room, username, role}
    private volatile boolean closed;

    public ConferenceServer() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        sockets = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread acceptor = new Thread(this::accept, "ConferenceServerAccept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The manager URL, ending with '/' as the app joins resources to it. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Creates a room directly (as an administrator would); returns its id. */
    public String createRoom(String name) {
        String id = "room" + ids.getAndIncrement();
        rooms.put(id, new Room(id, name));
        return id;
    }

    public boolean hasRoom(String roomId) {
        return rooms.containsKey(roomId);
    }

    /** The names of the users now in the room. */
    public List<String> users(String roomId) {
        List<String> names = new ArrayList<>();
        Room room = rooms.get(roomId);
        if (room != null) {
            for (Client c : room.clients) {
                names.add(c.name);
            }
        }
        return names;
    }

    /** The users whose streams are published in the room. */
    public List<String> publishers(String roomId) {
        List<String> names = new ArrayList<>();
        Room room = rooms.get(roomId);
        if (room != null) {
            for (JSONObject s : room.streams.values()) {
                names.add(s.optString("from"));
            }
        }
        return names;
    }

    @Override
    public void close() {
        closed = true;
        http.stop(0);
        try {
            sockets.close();
        } catch (IOException ignored) {
        }
        for (Room room : rooms.values()) {
            for (Client c : room.clients) {
                c.close();
            }
        }
    }

    // ---- the manager's REST requests

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only checks that the header starts with "MAuth " and contains "mauth_signature=";
            // the signature itself is never recomputed or compared, whereas the real manager
            // checks it against the service key.
            if (auth == null || !auth.startsWith("MAuth ") || !auth.contains("mauth_signature=")) {
                status = 401;
                body = "unauthorized";
            } else {
                String path = exchange.getRequestURI().getPath();
                JSONObject request = readJson(exchange.getRequestBody());
                if (path.equals("/createRoom/") && "POST".equals(exchange.getRequestMethod())) {
                    String name = request.optString("name");
                    if (name.isEmpty()) {
                        status = 400;
                        body = "name required";
                    } else {
                        String id = createRoom(name);
                        body = new JSONObject().put("_id", id).put("name", name)
                                .put("options", request.optJSONObject("options") == null ? new JSONObject()
                                        : request.getJSONObject("options")).toString();
                    }
                } else if (path.equals("/createToken/") && "POST".equals(exchange.getRequestMethod())) {
                    String roomId = request.optString("room");
                    if (!rooms.containsKey(roomId)) {
                        status = 404;
                        body = "room not found";
                    } else {
                        String tokenId = UUID.randomUUID().toString();
                        tokens.put(tokenId, new JSONObject().put("room", roomId)
                                .put("username", request.optString("username")).put("role", request.optString("role")));
                        JSONObject token = new JSONObject().put("tokenId", tokenId)
                                .put("host", "127.0.0.1:" + sockets.getLocalPort()).put("secure", false)
                                .put("signature", UUID.randomUUID().toString());
                        body = Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } else if (path.startsWith("/getUsers/") && "GET".equals(exchange.getRequestMethod())) {
                    Room room = rooms.get(path.substring("/getUsers/".length()));
                    if (room == null) {
                        status = 404;
                        body = "room not found";
                    } else {
                        JSONArray users = new JSONArray();
                        for (Client c : room.clients) {
                            users.put(c.json());
                        }
                        body = users.toString();
                    }
                } else {
                    status = 404;
                    body = "not found";
                }
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject readJson(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        String text = buffer.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    // ---- the clients' connections

    private void accept() {
        while (!closed) {
            try {
                Socket socket = sockets.accept();
                Client client = new Client(socket);
                Thread t = new Thread(client::serve, "ConferenceServerClient");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private class Client {
        final Socket socket;
        final PrintWriter out;
        final String id = "user" + ids.getAndIncrement();
        String name;
        String role;
        Room room;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(socket.getOutputStream(), true);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("role", role);
        }

        void serve() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject request = new JSONObject(line);
                    if (!answer(request)) {
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                leave();
            } catch (JSONException ignored) {
            }
            close();
        }

        /** Answers one request; false ends the connection. */
        boolean answer(JSONObject request) throws JSONException {
            int seq = request.optInt("seq");
            String type = request.optString("type");
            if ("join".equals(type)) {
                JSONObject ticket = tokens.remove(request.optString("tokenId"));
                Room r = ticket == null ? null : rooms.get(ticket.getString("room"));
                if (r == null || room != null) {
                    reply(seq, false, "invalid token", null);
                    return true;
                }
                name = ticket.getString("username");
                role = ticket.getString("role");
                JSONArray others = new JSONArray();
                for (Client c : r.clients) {
                    others.put(c.json());
                }
                JSONArray streams = new JSONArray().put(r.mix());
                for (JSONObject s : r.streams.values()) {
                    streams.put(s);
                }
                room = r;
                r.clients.add(this);
                reply(seq, true, null, new JSONObject().put("user", json()).put("users", others).put("streams", streams));
                broadcast(new JSONObject().put("type", "user_joined").put("user", json()));
                return true;
            }
            if (room == null) {
                reply(seq, false, "not in a room", null);
                return true;
            }
            String streamId = request.optString("streamId");
            switch (type) {
                case "publish": {
                    JSONObject stream = new JSONObject().put("id", streamId).put("from", name)
                            .put("video", request.optBoolean("video")).put("audio", request.optBoolean("audio"));
                    room.streams.put(streamId, stream);
                    reply(seq, true, null, null);
                    broadcast(new JSONObject().put("type", "stream_added").put("stream", stream));
                    return true;
                }
                case "unpublish": {
                    JSONObject stream = room.streams.remove(streamId);
                    reply(seq, stream != null, stream == null ? "no such stream" : null, null);
                    if (stream != null) {
                        broadcast(new JSONObject().put("type", "stream_removed").put("stream", stream));
                    }
                    return true;
                }
                case "subscribe":
                case "stats": {
                    boolean known = room.streams.containsKey(streamId) || room.mix().getString("id").equals(streamId);
                    reply(seq, known, known ? null : "no such stream",
                            "stats".equals(type) ? new JSONObject().put("bytes", 0).put("packets", 0) : null);
                    return true;
                }
                case "unsubscribe":
                    reply(seq, true, null, null);
                    return true;
                case "leave":
                    leave();
                    reply(seq, true, null, null);
                    return false;
                default:
                    reply(seq, false, "unknown request", null);
                    return true;
            }
        }

        void leave() throws JSONException {
            Room r = room;
            if (r == null) {
                return;
            }
            room = null;
            r.clients.remove(this);
            List<String> mine = new ArrayList<>();
            for (JSONObject s : r.streams.values()) {
                if (name.equals(s.optString("from"))) {
                    mine.add(s.getString("id"));
                }
            }
            for (String sid : mine) {
                JSONObject stream = r.streams.remove(sid);
                send(r, new JSONObject().put("type", "stream_removed").put("stream", stream));
            }
            send(r, new JSONObject().put("type", "user_left").put("user", json()));
        }

        void reply(int seq, boolean ok, String error, JSONObject data) throws JSONException {
            JSONObject reply = data == null ? new JSONObject() : data;
            reply.put("type", "reply").put("seq", seq).put("ok", ok);
            if (error != null) {
                reply.put("error", error);
            }
            write(reply);
        }

        void broadcast(JSONObject event) {
            send(room, event);
        }

        void send(Room r, JSONObject event) {
            for (Client c : r.clients) {
                if (c != this) {
                    c.write(event);
                }
            }
        }

        void write(JSONObject message) {
            synchronized (out) {
                out.println(message.toString());
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
