/*
 * Receives notices when a device goes online or offline, each carrying the device's DTDeviceState.
 */
package com.bradavan.dtcloud.push;

public interface DTIDeviceStateCallback {

    void onDeviceOnlineNotice(DTDeviceState deviceState);

    void onDeviceOfflineNotice(DTDeviceState deviceState);
}
