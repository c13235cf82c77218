/*
 * Listener told of each found device (a true return ends the search) and of a timeout.
 */
package com.bradavan.dtcloud.device.link;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;

public interface LinkListener {

    /**
     * 找到设备
     *
     * @return true代表已连接，请停止搜索
     */
    boolean onDeviceFound(DeviceInfo device);

    /**
     * 设备搜索超时
     */
    void onTimeout();

}
