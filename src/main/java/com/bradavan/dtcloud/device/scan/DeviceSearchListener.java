package com.bradavan.dtcloud.device.scan;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;

/**
 * Told of each device that answers a LAN search.
 */
public interface DeviceSearchListener {

    void onDeviceFound(DeviceInfo device);
}
