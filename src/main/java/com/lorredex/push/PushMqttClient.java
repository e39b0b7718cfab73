package com.lorredex.push;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The broker client of PushService: Paho's MqttClient that can also send a keep-alive ping on demand.
 */
final class PushMqttClient extends MqttClient {

    PushMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    void sendKeepAlive() {
        try {
            aClient.checkPing(null, null);
        } catch (MqttException e) {
            Log.e(PushService.TAG, "Keep-alive ping failed " + e);
        }
    }
}
