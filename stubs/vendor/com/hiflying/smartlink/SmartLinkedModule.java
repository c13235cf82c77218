/*
 * Stand-in for the vendor's HF (Hi-Flying) SmartLink SDK: the device that answered.
 */
package com.hiflying.smartlink;

public class SmartLinkedModule {

    public final String mac;
    public final String ip;

    public SmartLinkedModule(String mac, String ip) {
        this.mac = mac;
        this.ip = ip;
    }
}
