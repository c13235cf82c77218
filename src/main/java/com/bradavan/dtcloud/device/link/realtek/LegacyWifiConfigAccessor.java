package com.bradavan.dtcloud.device.link.realtek;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

/**
 * Wi-Fi configuration access for API levels below 8: only plain ASCII SSIDs, always written
 * quoted. Rewriting a saved configuration (applyCredentials) is the current accessor's, with these
 * credentials.
 */
public class LegacyWifiConfigAccessor extends CurrentWifiConfigAccessor {

    @Override
    public String getScanSsid(ScanResult result) {
        return result.SSID == null ? "" : result.SSID;
    }

    /**
     * The saved SSID without the quotes the platform stores it in.
     */
    @Override
    public String getConfigSsid(WifiConfiguration config) {
        String ssid = config.SSID;
        if (ssid == null) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    @Override
    public boolean isSupportedSsid(String ssid) {
        if (ssid == null || ssid.length() == 0 || ssid.length() > 32) {
            return false;
        }
        for (int i = 0; i < ssid.length(); i++) {
            char c = ssid.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '"') {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes SSID and key into a new configuration: open without a password, WPA-PSK with one.
     */
    @Override
    public void setConfigCredentials(WifiConfiguration configuration, String ssid, String passwd) {
        configuration.SSID = "\"" + ssid + "\"";
        if (passwd == null || passwd.length() == 0) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.preSharedKey = "\"" + passwd + "\"";
        }
    }
}
