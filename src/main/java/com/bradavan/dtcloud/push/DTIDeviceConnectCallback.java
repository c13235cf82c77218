/*
 * Callback for a device connection attempt: it receives the connected device on success, or an
 * error code and message on failure.
 */
package com.bradavan.dtcloud.push;

public interface DTIDeviceConnectCallback {

    void onSuccess(DTConnectedDevice connectedDevice);

    void onFail(int code, String msg);
}
