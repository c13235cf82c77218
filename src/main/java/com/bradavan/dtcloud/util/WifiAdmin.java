/*
 * Builds a WifiConfiguration for an open, WEP or WPA-PSK network and asks WifiManager to add it
 * and switch to it. init must run before connect, because connect uses the WifiManager that init
 * fetches; createConfig needs no earlier call.
 */
package com.bradavan.dtcloud.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins the phone to a given Wi-Fi network through WifiManager.
 */
public class WifiAdmin {

    public static final int TYPE_NO_PASSWORD = 1;
    public static final int TYPE_WEP = 2;
    public static final int TYPE_WPA = 3;

    private Context context;
    private WifiManager wifiManager;

    public WifiAdmin(Context context) {
        // Holds the application context, so this object never keeps an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Takes the WifiManager and switches Wi-Fi on if it is off.
     */
    public void init() {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * type: 1 open, 2 WEP, 3 WPA/WPA2-PSK.
     */
    public WifiConfiguration createConfig(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiManager takes a plain-text SSID in double quotes, e.g. MyNet becomes "MyNet" with
        // the quotes included.
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_NO_PASSWORD) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == TYPE_WEP) {
            // A quoted key is read as ASCII text, and slot 0 is the one used for sending.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // A type other than 1, 2 or 3 returns a config with only the SSID set.
        return config;
    }

    /**
     * Adds the network and switches to it; false when the network is refused.
     */
    public boolean connect(WifiConfiguration config) {
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            return false;
        }
        // Passing true disables the other saved networks, so the phone moves to this one.
        return wifiManager.enableNetwork(netId, true);
    }
}
