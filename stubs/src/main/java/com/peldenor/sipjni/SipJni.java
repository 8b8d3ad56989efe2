/*
 * Stand-in for the native SIP engine com.peldenor.sipjni.SipJni (a JNI library), which no registry
 * serves. It speaks a line protocol over TCP to the SIP relay stand-in (stubs/server/java,
 * SipRelayServer): each line is a command and its fields, tab-separated and URL-encoded. The relay
 * registers users and routes MESSAGE, INVITE, answer, reject, cancel, hang-up and server events;
 * what it sends back is raised on the listener with SIPManager's own event names.
 * The server address is "host" or "host:port" (the SIP port 5060 when none is given).
 */
package com.peldenor.sipjni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SipJni {
    public interface SipNativeStackListener {
        void onEvent(String type, String arg1, String arg2);

        void onMessage(String body, String from, String to, boolean result);

        void onMessageAnswered(String imdnId);
    }

    private volatile SipNativeStackListener listener;
    private Socket socket;
    private PrintWriter out;
    private String server;
    private String callPeer = "";
    private String callAsid = "";
    private String groupChatCallId = "";
    private String groupChatAsid = "";
    private int protocol;

    public void sipStackInit(String user, String password, String realm, String deviceId, boolean tcp) {
        protocol = tcp ? 1 : 0;
    }

    public void sipStackQuit() {
        close();
    }

    public void registerNativeStackListener(SipNativeStackListener listener) {
        this.listener = listener;
    }

    public void unregisterNativeStackListener() {
        listener = null;
    }

    public String sipPlatform() {
        return "java";
    }

    public String sipVersion() {
        return "relay-1";
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void sipRegister(String ip, String user, String authName, String password, String realm,
                            String deviceId, long expire, boolean groupBusy) {
        if (!connect(ip)) {
            raise("uaRegisterFailure", "408", "");
            return;
        }
        send("REGISTER", user, authName, password, String.valueOf(expire));
    }

    public void sipUnRegister() {
        send("UNREGISTER");
    }

    public void sipUACRunMessage(String to, String message, boolean isImage, SipMessageSendCallback callback) {
        send("MESSAGE", to, message);
    }

    public void sipUACRunMessage(String to, String message, boolean isImage, String orderTime,
                                 String isImageFull, SipMessageSendCallback callback) {
        send("MESSAGE", to, message);
    }

    public void sipUACCallInvite(String peer, boolean video, String sdp, String appType, String orderTime) {
        callPeer = peer;
        send("INVITE", peer, video ? "video" : "audio", sdp);
    }

    public void sipUASCallAnswer(boolean video, String sdp) {
        send("ANSWER", callPeer, video ? "video" : "audio", sdp);
    }

    public void sipUASCallReject() {
        send("REJECT", callPeer);
    }

    public void sipUACCallHangup() {
        send("HANGUP", callPeer);
    }

    public void sipUASCallHangup() {
        send("HANGUP", callPeer);
    }

    public void sipUACCallCancel(String peer) {
        send("CANCEL", peer);
    }

    public String getCallASID() {
        return callAsid;
    }

    public boolean setGroupChatCallId(String callId) {
        groupChatCallId = callId;
        return true;
    }

    public boolean setGroupChatASID(String asid) {
        groupChatAsid = asid;
        return true;
    }

    public void defaultActionEnable(boolean enabled) {
    }

    public boolean clearAllSipStatus() {
        callPeer = "";
        callAsid = "";
        return true;
    }

    private synchronized boolean connect(String address) {
        if (socket != null && !socket.isClosed() && address != null && address.equals(server)) {
            return true;
        }
        close();
        if (address == null) {
            return false;
        }
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 5060 : Integer.parseInt(address.substring(colon + 1));
        try {
            final Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            socket = s;
            server = address;
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(s);
                }
            }, "SipJniReader");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
        server = null;
    }

    private synchronized void send(String command, String... fields) {
        if (out == null) {
            return;
        }
        StringBuilder line = new StringBuilder(command);
        for (String field : fields) {
            line.append('\t').append(encode(field));
        }
        out.println(line);
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                for (int i = 1; i < f.length; i++) {
                    f[i] = URLDecoder.decode(f[i], "UTF-8");
                }
                dispatch(f);
            }
        } catch (IOException ignored) {
        }
    }

    // EVENT type arg1 arg2 | MESSAGE from to body | ACK id
    private void dispatch(String[] f) {
        SipNativeStackListener l = listener;
        if (l == null) {
            return;
        }
        if ("EVENT".equals(f[0]) && f.length >= 4) {
            if (f[1].startsWith("uasRecieve") || f[1].startsWith("uasReceiveInCall")) {
                callPeer = f[2];
                callAsid = f[2] + "_" + System.currentTimeMillis();
            }
            l.onEvent(f[1], f[2], f[3]);
        } else if ("MESSAGE".equals(f[0]) && f.length >= 4) {
            l.onMessage(f[3], f[1], f[2], true);
        } else if ("ACK".equals(f[0]) && f.length >= 2) {
            l.onMessageAnswered(f[1]);
        }
    }

    private void raise(String type, String arg1, String arg2) {
        SipNativeStackListener l = listener;
        if (l != null) {
            l.onEvent(type, arg1, arg2);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
