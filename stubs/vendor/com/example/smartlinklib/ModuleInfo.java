/*
 * Stand-in for the vendor's LX SmartLink SDK (smartlinklib): the device that answered.
 */
package com.example.smartlinklib;

public class ModuleInfo {

    public final String mac;
    public final String ip;

    public ModuleInfo(String mac, String ip) {
        this.mac = mac;
        this.ip = ip;
    }
}
