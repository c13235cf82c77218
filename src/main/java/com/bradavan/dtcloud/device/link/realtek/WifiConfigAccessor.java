package com.bradavan.dtcloud.device.link.realtek;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

/**
 * Reads and writes Wi-Fi configuration and scan result data; {@link #create()}
 * picks the implementation by API level.
 */
public abstract class WifiConfigAccessor {

    public abstract String getScanSsid(ScanResult result);

    public abstract String getConfigSsid(WifiConfiguration config);

    public abstract boolean isSupportedSsid(String ssid);

    public abstract void setConfigCredentials(WifiConfiguration configuration, String ssid, String passwd);

    public abstract void applyCredentials(WifiConfiguration configuration, String ssid, String passwd);

    /**
     * API levels below 8 get the legacy accessor; level 8 and above get the current one.
     */
    public static WifiConfigAccessor create() {
        if (Platform.apiLevel < 8) {
            return new LegacyWifiConfigAccessor();
        } else {
            return new CurrentWifiConfigAccessor();
        }
    }
}
