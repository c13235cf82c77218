package com.bradavan.dtcloud.device.link.realtek;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.nio.charset.StandardCharsets;

/**
 * Wi-Fi configuration access for API level 8 and above: any SSID of up to 32 UTF-8 bytes; ASCII
 * SSIDs are written quoted, others as unquoted hex.
 */
public class CurrentWifiConfigAccessor extends WifiConfigAccessor {

    /**
     * The scan SSID, without the quotes some platforms add.
     */
    @Override
    public String getScanSsid(ScanResult result) {
        return unquote(result.SSID);
    }

    @Override
    public String getConfigSsid(WifiConfiguration config) {
        String ssid = config.SSID;
        if (ssid == null) {
            return "";
        }
        if (ssid.startsWith("\"")) {
            return unquote(ssid);
        }
        // hex form of a non-ASCII SSID
        if (ssid.length() > 0 && ssid.length() % 2 == 0 && ssid.matches("[0-9a-fA-F]+")) {
            byte[] bytes = new byte[ssid.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(ssid.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return ssid;
    }

    @Override
    public boolean isSupportedSsid(String ssid) {
        if (ssid == null || ssid.length() == 0) {
            return false;
        }
        return ssid.getBytes(StandardCharsets.UTF_8).length <= 32;
    }

    /**
     * Writes SSID and key into a new configuration: open without a password, WPA/WPA2-PSK with
     * one.
     */
    @Override
    public void setConfigCredentials(WifiConfiguration configuration, String ssid, String passwd) {
        configuration.SSID = encodeSsid(ssid);
        if (passwd == null || passwd.length() == 0) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.preSharedKey = "\"" + passwd + "\"";
        }
    }

    /**
     * Rewrites a saved configuration: drops its old key settings, then writes SSID and key.
     */
    @Override
    public void applyCredentials(WifiConfiguration configuration, String ssid, String passwd) {
        configuration.allowedKeyManagement.clear();
        configuration.allowedProtocols.clear();
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.preSharedKey = null;
        setConfigCredentials(configuration, ssid, passwd);
    }

    private static String unquote(String ssid) {
        if (ssid == null) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static String encodeSsid(String ssid) {
        boolean ascii = true;
        for (int i = 0; i < ssid.length(); i++) {
            char c = ssid.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                ascii = false;
                break;
            }
        }
        if (ascii) {
            return "\"" + ssid + "\"";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : ssid.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
