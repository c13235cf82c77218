/*
 * Receives each device parsed from a UDP reply on the link.
 */
package com.bradavan.dtcloud.device.link;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;

public interface DeviceConnectCallback {
    public void onDeviceConnected(DeviceInfo deviceInfo);
}
