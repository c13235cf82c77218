package com.bradavan.dtcloud.push;

/**
 * A device found by search or provisioning, or bound to the cloud. dataId is "0" and deviceId is
 * unset for devices that are not bound.
 */
public class DTConnectedDevice {

    private String mac;
    private String dataId;
    private String deviceId;
    private String moduleIp;
    private String type;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModuleIp() {
        return moduleIp;
    }

    public void setModuleIp(String moduleIp) {
        this.moduleIp = moduleIp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
