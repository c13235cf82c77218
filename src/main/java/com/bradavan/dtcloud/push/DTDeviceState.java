/*
 * Snapshot of a device's reachability, keyed by MAC, copied from a DeviceState. It keeps separate
 * flags for remote (cloud) and near (local) online, and the setters let callers update either flag
 * or both as notices arrive.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.device.DeviceState;

public class DTDeviceState {

    private String mac;

    private boolean remoteOnline;

    private boolean nearOnline;

    public static DTDeviceState instance(DeviceState deviceState) {
        DTDeviceState dtDeviceState = new DTDeviceState();
        dtDeviceState.mac = deviceState.getMac();
        dtDeviceState.nearOnline = deviceState.isNearOn();
        dtDeviceState.remoteOnline = deviceState.isRemoteOn();
        return dtDeviceState;
    }

    public String getMac() {
        return mac;
    }

    public boolean isRemoteOnline() {
        return remoteOnline;
    }

    public boolean isNearOnline() {
        return nearOnline;
    }

    /**
     * A device counts as online when either path is up; for example, near true and remote false
     * gives true.
     */
    public boolean isOnline() {
        return remoteOnline || nearOnline;
    }

    public void setRemoteOnline(boolean isOnline) {
        this.remoteOnline = isOnline;
    }

    public void setNearOnline(boolean isOnline) {
        this.nearOnline = isOnline;
    }

    public void setAllOnline(boolean isOnline) {
        this.remoteOnline = isOnline;
        this.nearOnline = isOnline;
    }

}
