package com.bradavan.dtcloud.push;

/**
 * A message callback that is also told where the message came from ("广播", "tcp" or "mqtt").
 * DeviceCallbackManager calls only this four-argument form on it.
 */
public interface DTIDeviceMessageSourceCallback extends DTIDeviceMessageCallback {

    void onMessageReceive(String mac, String msgType, byte[] msgBody, String msgSource);
}
