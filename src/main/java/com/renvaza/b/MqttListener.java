/*
 * Callbacks MqttClient invokes for messages, failures, connection changes and delivery.
 */
package com.renvaza.b;

public interface MqttListener {

    void onMessage(String message);

    void onFailure(String reason);

    void onConnectionChanged(boolean reconnected);

    void unregisterReceiver2();
}
