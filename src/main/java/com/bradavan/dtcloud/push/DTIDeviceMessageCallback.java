package com.bradavan.dtcloud.push;

/**
 * Gets every message a device sends, with its mac, message type and body.
 */
public interface DTIDeviceMessageCallback {

    void onMessageReceive(String mac, String msgType, byte[] msgBody);
}
