/*
 * Runs Realtek 8711 provisioning twice, unbound and then bound, against a shadow WiFi setup: a
 * scan result for an "@RSC-" soft AP, connection info on that AP's BSSID, a DHCP gateway, and one
 * saved "home" network. Each round checks the device found, the SSID, password and BSSID that ap
 * got over simpleconfig, and that a WiFi-connected broadcast re-enables the saved network while
 * leaving exactly one configured network.
 */
package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.app;
import static com.bradavan.dtcloud.SdkHarness.callDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.DeviceStandInAp;

/** WIFI_REAlTEK_8711: SimpleConfig finds the @RSC soft AP, sends the config to its gateway, takes the ACK. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningRealtekTest {
    private static final String MAC = "ACCF23000091";
    private static final String SOFT_AP = "02:00:00:00:00:91";

    @Test
    public void realtekSendsTheConfigTakesTheAckFindsTheDeviceAndReenablesSavedNetworks() throws Exception {
        // Device and ap are created outside the try-with-resources so the finally block can stop
        // them; only cloud is closed by the try.
        DeviceStandIn device = new DeviceStandIn(MAC, "12");
        DeviceStandInAp ap = new DeviceStandInAp(device);
        try (CloudStandIn cloud = new CloudStandIn(SdkHarness.APP_KEY)) {
            SdkHarness.init(cloud.getBaseUrl());
            SdkHarness.register(cloud, "13800000091", "pw1");
            ap.start();
            WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
            ScanResult softAp = new ScanResult();
            softAp.SSID = "@RSC-lamp";
            softAp.BSSID = SOFT_AP;
            softAp.frequency = 2437;
            shadowOf(wm).setScanResults(Collections.singletonList(softAp));
            WifiInfo info = wm.getConnectionInfo();
            shadowOf(info).setBSSID(SOFT_AP);
            // The connection's BSSID matches the soft AP from the scan, so the phone appears to be
            // joined to that AP.
            shadowOf(wm).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = 0x0100007F;
            shadowOf(wm).setDhcpInfo(dhcp);
            WifiConfiguration home = new WifiConfiguration();
            home.SSID = "\"home\"";
            // The id addNetwork returns is the one the re-enable check expects after each round.
            int homeId = wm.addNetwork(home);

            for (boolean bind : new boolean[]{false, true}) {
                device.stop();
                int module = DeviceManager.WIFI_REAlTEK_8711;
                SdkHarness.DeviceResult r = callDevice(cb -> {
                    // The bound round uses network matching and the unbound one LAN matching; the
                    // password carries the flag, so each round's credentials differ.
                    if (bind) {
                        DeviceManager.startDeviceMatchingNetwork(app(), module, 12, "lamp", "home", "pass " + bind, cb);
                    } else {
                        DeviceManager.startDeviceMatchingLan(app(), module, 12, "lamp", "home", "pass " + bind, cb);
                    }
                });
                assertTrue(r.toString(), r.device != null);
                String found = r.device.getMac() + " " + r.device.getType() + " " + !"0".equals(r.device.getDataId());
                assertEquals(MAC + " 12 " + bind, found);
                DeviceStandInAp.Credentials c = ap.getCredentials("simpleconfig");
                assertEquals("home pass " + bind + " " + SOFT_AP, c.ssid + " " + c.password + " " + c.bssid);

                // back on a network: BackgroundService re-enables the saved ones (the soft AP's is removed)
                SdkHarness.broadcast(SdkHarness.networkState(ConnectivityManager.TYPE_WIFI, true));
                // After each round "home" must be the last network enabled, with the pair's flag
                // false.
                assertEquals(Pair.create(homeId, false), shadowOf(wm).getLastEnabledNetwork());
                // One network after both rounds: nothing the SDK configured in a round is left
                // behind for the next.
                assertEquals(1, wm.getConfiguredNetworks().size());
            }
        } finally {
            ap.stop();
            device.stop();
        }
    }
}
