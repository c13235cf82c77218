/*
 * Notified when the MQTT connection is established and when it is lost.
 */
package com.bradavan.dtcloud.push;

public interface DTIMqttConnectCallback {

    void onConnectionSuccess();
    void onConnectionLost();

}
