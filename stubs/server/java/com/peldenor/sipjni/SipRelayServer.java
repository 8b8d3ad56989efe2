/*
 * Stand-in for the SIP server the SIP engine (SipJni) registers with, which cannot be had: a relay
 * on 127.0.0.1 that speaks the SipJni stand-in's line protocol (tab-separated, URL-encoded fields).
 * It registers the users it has accounts for (a wrong password is refused with 403), routes
 * MESSAGE between registered users (acknowledging to the sender, and echoing what is sent to the
 * server's own id "sipServer00000000" as the server does for the engine's protocol test), routes
 * INVITE (ringing or busy to the caller), answer, reject, cancel and hang-up between the two ends
 * of a call, and sends server events to a user. HTTP requests (the SDK's switch and alloc URLs
 * when pointed here) get 404.
 */
package com.peldenor.sipjni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SipRelayServer implements AutoCloseable {
    private static final String SERVER_ID = "sipServer00000000";

    private final ServerSocket serverSocket;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Connection> registered = new ConcurrentHashMap<>();
    private final Map<String, String> inCallWith = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong();

    public SipRelayServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "SipRelayAccept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** host:port of the relay. */
    public String address() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    /** Sends the server event (uaReceiveServerEvent) to a registered user. */
    public boolean sendServerEvent(String user, String arg1, String arg2) {
        Connection c = registered.get(user);
        return c != null && c.send("EVENT", "uaReceiveServerEvent", arg1, arg2);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Connection c : registered.values()) {
            c.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Connection c = new Connection(serverSocket.accept());
                Thread t = new Thread(c::run, "SipRelayConnection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void endCall(String user) {
        String peer = inCallWith.remove(user);
        if (peer != null) {
            inCallWith.remove(peer);
        }
    }

    private class Connection {
        private final Socket socket;
        private PrintWriter out;
        private String user;
        private String name;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("GET ") || line.startsWith("POST ")) {
                        out.print("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                        out.flush();
                        break;
                    }
                    String[] f = line.split("\t", -1);
                    for (int i = 1; i < f.length; i++) {
                        f[i] = URLDecoder.decode(f[i], "UTF-8");
                    }
                    handle(f);
                }
            } catch (IOException ignored) {
            } finally {
                if (user != null && registered.get(user) == this) {
                    registered.remove(user);
                    endCall(user);
                }
                close();
            }
        }

        private void handle(String[] f) {
            String command = f[0];
            if ("REGISTER".equals(command)) {
                String password = accounts.get(f[1]);
                if (password == null || !password.equals(f[3])) {
                    send("EVENT", "uaRegisterFailure", "403", "");
                    return;
                }
                user = f[1];
                name = f[2];
                registered.put(user, this);
                send("EVENT", "uaRegisterSuccess", "", "");
                return;
            }
            if (user == null) {
                return;
            }
            Connection peer = f.length > 1 ? registered.get(f[1]) : null;
            switch (command) {
                case "UNREGISTER":
                    registered.remove(user, this);
                    endCall(user);
                    break;
                case "MESSAGE":
                    if (SERVER_ID.equals(f[1])) {
                        send("MESSAGE", SERVER_ID, user, f[2]);
                    } else if (peer != null) {
                        peer.send("MESSAGE", user, f[1], f[2]);
                    } else {
                        break;
                    }
                    send("ACK", String.valueOf(messageIds.incrementAndGet()));
                    break;
                case "INVITE":
                    if (peer == null) {
                        send("EVENT", "uacReceiveCallFailure", f[1], "404");
                    } else if (inCallWith.containsKey(f[1])) {
                        send("EVENT", "uacRecieveBusy", f[1], "");
                    } else {
                        inCallWith.put(user, f[1]);
                        inCallWith.put(f[1], user);
                        peer.send("EVENT", "video".equals(f[2]) ? "uasRecieveVideoCall" : "uasRecieveAudioCall", user, name);
                        send("EVENT", "uacRecieveRinging", f[1], "");
                    }
                    break;
                case "ANSWER":
                    if (peer != null && f[1].equals(inCallWith.get(user))) {
                        peer.send("EVENT", "video".equals(f[2]) ? "uacRecieveVideoAnswer" : "uacRecieveAudioAnswer", user, f[3]);
                        send("EVENT", "uasReceiveAnswerAck", f[1], "");
                    }
                    break;
                case "REJECT":
                case "CANCEL":
                case "HANGUP":
                    if (peer != null && f[1].equals(inCallWith.get(user))) {
                        endCall(user);
                        String event = "REJECT".equals(command) ? "uacRecieveReject"
                                : "CANCEL".equals(command) ? "uasReceiveCancelCall" : "uaRecieveHangup";
                        peer.send("EVENT", event, user, "");
                    }
                    break;
                default:
                    break;
            }
        }

        synchronized boolean send(String command, String... fields) {
            if (out == null) {
                return false;
            }
            StringBuilder line = new StringBuilder(command);
            for (String field : fields) {
                try {
                    line.append('\t').append(URLEncoder.encode(field == null ? "" : field, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            out.println(line);
            return true;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
