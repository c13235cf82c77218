/*
 * Holds one device's MAC, IP and two connection states, near and remote, and reports changes of
 * its combined online status to DeviceStateManager. A device counts as online when either state
 * equals 1. Both setters compare the combined status before and after the change under the
 * object's lock, and call notifyOnline or notifyOffline only when it flips. Setting the near state
 * to 1 also stamps nearStateTime with the current time.
 */
package com.bradavan.dtcloud.device;

import com.bradavan.dtcloud.util.AppLog;

public class DeviceState {
    // A state value of 1 means connected
    private int remoteState = -1;
    /**
     * Starts at -1 like remoteState, so a new device is offline until a setter stores 1.
     */
    private int nearState = -1;
    private String mac;
    private String ip;
    private long nearStateTime;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRemoteState(int remoteState) {

        AppLog.log("DeviceState", "setRemoteState mac:" + mac + ", remoteState:" + remoteState);

        synchronized (this) {
            // Example: near is 1 and remote goes from 1 to 0; the device is online before and
            // after, so no notification is sent.
            boolean oldIsOnline = nearState == 1 || this.remoteState == 1;
            this.remoteState = remoteState;
            boolean newIsOnline = nearState == 1 || this.remoteState == 1;

            if (!oldIsOnline && newIsOnline) {
                DeviceStateManager.getInstance().notifyOnline(this);
            } else if (oldIsOnline && !newIsOnline){
                DeviceStateManager.getInstance().notifyOffline(this);
            }
        }
    }

    public void setNearState(int nearState) {
        AppLog.log("DeviceState", "setNearState mac:" + mac + ", nearState:" + nearState);

        synchronized (this) {
            boolean oldIsOnline = this.nearState == 1 || remoteState == 1;

            this.nearState = nearState;

            if (nearState == 1) {
                // Only a value of 1 updates the timestamp, so nearStateTime keeps the last time
                // the near state was set to 1.
                setNearStateTime(System.currentTimeMillis());
            }

            boolean newIsOnline = this.nearState == 1 || remoteState == 1;

            if (!oldIsOnline && newIsOnline) {
                DeviceStateManager.getInstance().notifyOnline(this);
            } else if (oldIsOnline &&!newIsOnline){
                DeviceStateManager.getInstance().notifyOffline(this);
            }
        }
    }

    public boolean isOnline() {
        return nearState == 1 || remoteState == 1;
    }

    public boolean isNearOn() {
        return nearState == 1;
    }

    public boolean isRemoteOn() {
        return remoteState == 1;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getNearStateTime() {
        return nearStateTime;
    }

    public void setNearStateTime(long nearStateOnLastTime) {
        this.nearStateTime = nearStateOnLastTime;
    }
}
