/*
 * Stand-in for the vendor's MXCHIP FogCloud EasyLink SDK: what EasylinkP2P sends and for how long.
 */
package io.fogcloud.sdk.easylink.helper;

public class EasyLinkParams {

    public String ssid;
    public String password;
    /** Seconds to send for before giving up. */
    public int runSecond;
    /** Milliseconds between two datagrams. */
    public int sleeptime;
}
