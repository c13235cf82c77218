/*
 * Holds the fields that are parsed from a device announcement: module IP, MAC, type, state,
 * command user and a firmware result. Each is a plain field with a setter. setType is the only
 * setter that changes its input: it maps the type name plug1 to the code 1, so types are stored as
 * codes.
 */
package com.bradavan.dtcloud.device.dispatch;

import com.bradavan.dtcloud.util.StringUtil;

public class DeviceInfo {
    private String moduleIp;
    private String mac;
    private String type;
    private int state = 0;
    private String cmdUser;
    private int firmwareResult = 0;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // A type that StringUtil.isEmpty rejects is stored as given. Only an exact, case-sensitive
        // plug1 is rewritten, so Plug1 stays unchanged.
        if (false == StringUtil.isEmpty(type)) {
            if (type.equals("plug1")) {
                type = "1";
            }
        }
        this.type = type;
    }

    public String getModuleIp() {
        return moduleIp;
    }

    public void setModuleIp(String moduleIp) {
        this.moduleIp = moduleIp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCmdUser(String cmdUser) {
        this.cmdUser = cmdUser;
    }

    public int getFirmwareResult() {
        return firmwareResult;
    }

    public void setFirmwareResult(int firmwareResult) {
        this.firmwareResult = firmwareResult;
    }
}
