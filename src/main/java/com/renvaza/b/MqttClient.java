/*
 * Wraps MqttAndroidClient for one server and client id and turns its callbacks into MqttListener
 * calls. connect stores the listener and passes an anonymous j, then an l and an anonymous c_2, to
 * the client; their overrides set the connected and subscribed flags that subscribe and publish
 * check. A subscribe made before the connected override runs is only remembered as topic plus
 * pendingSubscribe, and that override replays it. disconnect drops the listener and sets
 * disconnecting, which the next connect clears.
 */
package com.renvaza.b;

import android.content.Context;
import android.text.TextUtils;

import com.renvaza.core.log.Logger2;

import org.eclipse.paho.a.a.c_2;
import org.eclipse.paho.a.a.e_2;
import org.eclipse.paho.a.a.g;
import org.eclipse.paho.a.a.j;
import org.eclipse.paho.a.a.l;
import org.eclipse.paho.a.a.o;
import org.eclipse.paho.android.service.MqttAndroidClient;

public class MqttClient {
    /**
     * Used as the QoS level both for subscriptions and for published messages.
     */
    private final int qos = 1;
    private final boolean cleanSession = true;
    private MqttAndroidClient client;
    private String serverUri;
    private String clientId;
    private String username;
    private String password;
    private String topic;
    private String lastTopic;
    private boolean disconnecting = false;
    private boolean connected = false;
    private boolean subscribed = false;
    private boolean pendingSubscribe = false;
    private MqttListener listener = null;

    /**
     * The client gets the application context rather than the caller's context. The log line
     * carries server, client id and username but not the password.
     */
    public MqttClient(Context context, String serverUri, String clientId, String username, String password) {
        this.serverUri = serverUri;
        this.clientId = clientId;
        this.username = username;
        this.password = password;

        Logger2.debug("Sip", "MqttClient", "serverUri = " + serverUri + ", clientId = " + clientId + ", username = " + username);

        client = new MqttAndroidClient(context.getApplicationContext(), this.serverUri, this.clientId);
    }

    /**
     * Returns without effect if the client is null. Resetting disconnecting lets the success
     * override and subscribe proceed again after an earlier disconnect.
     */
    public void connect(MqttListener listener) {
        if (client == null) {
            return;
        }
        this.listener = listener;
        disconnecting = false;

        client.a(new j() {
            @Override
            public void a(Throwable cause) {
                Logger2.error("Sip", "MqttClient", "connection lost.");
                connected = false;
                subscribed = false;
                if (MqttClient.this.listener != null) {
                    MqttClient.this.listener.onFailure("connection lost");
                }
            }

            @Override
            public void a(String topic, o message) {
                // Any exception from decoding the payload or from the listener is printed and not
                // rethrown.
                try {
                    String body = new String(message.a());
                    Logger2.debug("Sip", "MqttClient", "incoming message: " + body);
                    if (MqttClient.this.listener != null) {
                        MqttClient.this.listener.onMessage(body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(e_2 token) {
                Logger2.debug("Sip", "MqttClient", "message delivered");
                if (MqttClient.this.listener != null) {
                    listener.unregisterReceiver2();
                }
            }

            @Override
            public void a(boolean reconnect, String serverURI) {
                // connected is set before the pending subscribe is replayed because subscribe
                // sends only while connected is true; in the other order it would just mark the
                // topic pending again.
                connected = true;
                Logger2.debug("Sip", "MqttClient", (reconnect ? "reconnected to " : "connected to ") + serverURI);

                // a subscribe requested while offline is done once connected
                if (pendingSubscribe && !TextUtils.isEmpty(MqttClient.this.topic)) {
                    subscribe(MqttClient.this.topic);
                }

                if (MqttClient.this.listener != null) {
                    MqttClient.this.listener.onConnectionChanged(reconnect);
                }
            }
        });

        l options = new l();
        // Credentials are set only when both username and password are non-empty; with either
        // missing, neither is set.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            options.a(username);
            options.a(password.toCharArray());
        }
        options.b(true);
        options.a(false);

        try {
            client.a(options, null, new c_2() {
                @Override
                public void a(g token) {
                    org.eclipse.paho.a.a.b_2 option = new org.eclipse.paho.a.a.b_2();
                    option.a(true);
                    option.a(100);
                    option.b(false);
                    option.c(false);
                    // Skips client.a(option) if disconnect ran before this success override fired.
                    if (!disconnecting) {
                        client.a(option);
                    }
                    Logger2.debug("Sip", "MqttClient", "connect success.");
                }

                @Override
                public void a(g token, Throwable throwable) {
                    // The listener hears onFailure("connect failure") here; an exception thrown by
                    // the call itself is only printed by the catch below.
                    Logger2.error("Sip", "MqttClient", "connect failure: " + throwable.getMessage());
                    if (MqttClient.this.listener != null) {
                        MqttClient.this.listener.onFailure("connect failure");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void subscribe(String topic) {
        // The topic is stored before the checks, so it is kept for the replay even when nothing is
        // sent now.
        this.topic = topic;
        if (client == null) {
            return;
        }

        if (connected && !disconnecting) {
            pendingSubscribe = false;
            try {
                Logger2.debug("Sip", "MqttClient", "subscribe to topic " + this.topic);
                client.a(this.topic, qos, null, new c_2() {
                    @Override
                    public void a(g asyncActionToken) {
                        subscribed = true;
                        Logger2.debug("Sip", "MqttClient", "subscribe success.");
                    }

                    @Override
                    public void a(g asyncActionToken, Throwable exception) {
                        subscribed = false;
                        Logger2.debug("Sip", "MqttClient", "subscribe failure.");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Not connected, or disconnecting: the topic is only marked pending, and the connected
            // override calls subscribe again with it.
            pendingSubscribe = true;
        }
    }

    /**
     * Unlike subscribe, nothing is queued: while not connected or disconnecting the message is
     * dropped without notice. The payload bytes use the platform default charset.
     */
    public synchronized void publish(String topic, String message) {
        this.lastTopic = topic;
        if (client == null || !connected || disconnecting) {
            return;
        }
        try {
            o msg = new o();
            msg.a(message.getBytes());
            msg.c(qos);
            msg.b(true);
            client.a(topic, msg);
            Logger2.debug("Sip", "MqttClient", "sending to " + topic + " message: " + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only after the subscribe success override; subscribe failure and connection loss set it
     * back to false.
     */
    public boolean isSubscribed() {
        return this.subscribed;
    }

    public void disconnect() {
        try {
            if (client != null) {
                // The listener is cleared first, so overrides that fire during or after the
                // disconnect reach no listener until connect supplies a new one.
                listener = null;
                disconnecting = true;
                client.a(null, new c_2() {
                    @Override
                    public void a(g asyncActionToken) {
                        Logger2.debug("Sip", "MqttClient", "disconnect success.");
                    }

                    @Override
                    public void a(g asyncActionToken, Throwable exception) {
                        Logger2.error("Sip", "MqttClient", "disconnect failure: " + exception.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
