/*
 * Reads network facts for the SDK: the phone's own hardware address from its network interfaces,
 * whether any network or a Wi-Fi network is active through ConnectivityManager, and the connected
 * access point's BSSID through WifiManager. The methods are independent and share no state.
 */
package com.bradavan.dtcloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {

    /**
     * The hardware address of wlan0 as "aa:bb:cc:dd:ee:ff"; without wlan0 the first interface
     * that has one; "" when none has.
     */
    public static String getMacAddress() {
        // Any failure while listing interfaces, such as a SocketException, is caught below and
        // yields "".
        try {
            // Keeps the first address of an interface other than wlan0, the fallback used only
            // when the loop never meets wlan0.
            String found = "";
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, are skipped.
                if (address == null || address.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : address) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Masking with 0xff keeps each byte in 0..255, so (byte) 0xAB prints "ab"
                    // rather than a sign-extended value.
                    sb.append(String.format("%02x", b & 0xff));
                }
                // wlan0 wins as soon as it is met, even after another interface has filled found;
                // the name test ignores case.
                if ("wlan0".equalsIgnoreCase(nif.getName())) {
                    return sb.toString();
                }
                if (found.length() == 0) {
                    found = sb.toString();
                }
            }
            return found;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as not
        // connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A connected mobile or ethernet network returns false; only an active Wi-Fi connection
        // counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The BSSID of the access point Wi-Fi is connected to, "aa:bb:cc:dd:ee:ff".
     */
    public static String getBssid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Null when there is no connection info; getBSSID itself can also return null when Wi-Fi
        // is not connected.
        return info == null ? null : info.getBSSID();
    }
}
