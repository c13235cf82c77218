/*
 * Checks that the SDK's LAN side follows the Wi-Fi state. With Wi-Fi connected, UDP port 8091 is
 * held and two DeviceStandIn devices are found near online. After a Wi-Fi disconnect the port
 * frees, both devices go offline with one offline notice each, and scanning stops. A reconnect
 * brings all of it back, with online notices. The state of a mobile network must leave everything
 * untouched. The notice list is cleared before each phase, so every check sees only that phase's
 * notices.
 */
package com.bradavan.dtcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.DeviceStandIn;

/** DeviceCallbackManager runs its scanner and broadcast listener (UDP 8091) only while Wi-Fi is connected. */
@RunWith(RobolectricTestRunner.class)
public class WifiStateTest {

    @Test
    public void wifiLostStopsLanSideAndMarksDevicesOfflineThenBackStartsIt() throws Exception {
        DeviceStandIn d1 = new DeviceStandIn("AABBCC000001", "12", "127.0.0.1");
        DeviceStandIn d2 = new DeviceStandIn("AABBCC000002", "12", "127.0.0.2");
        List<String> notices = new ArrayList<>();
        // Registered before init, so any notice from the first discovery lands in the list too;
        // the list is cleared before it is checked.
        DeviceManager.registerDeviceStateCallback(new DTIDeviceStateCallback() {
            public void onDeviceOnlineNotice(DTDeviceState s) {
                notices.add("on " + s.getMac());
            }

            public void onDeviceOfflineNotice(DTDeviceState s) {
                notices.add("off " + s.getMac());
            }
        });
        try {
            d1.start();
            d2.start();
            // null skips setting a cloud URL; only the LAN side is exercised here.
            SdkHarness.init(null);
            assertTrue(SdkHarness.waitFor(() -> near(d1) && near(d2), 5000));
            // A failed bind means the listener holds 8091.
            assertFalse(portFree(8091));
            // Another network type's state leaves the LAN side as it is.
            SdkHarness.broadcast(SdkHarness.networkState(ConnectivityManager.TYPE_MOBILE, false));
            assertFalse(portFree(8091));
            assertTrue(near(d1) && near(d2));

            notices.clear();
            // The Wi-Fi state is set before the broadcast, so what the SDK reads matches the event
            // it receives.
            SdkHarness.wifi(false);
            SdkHarness.broadcast(SdkHarness.networkState(ConnectivityManager.TYPE_WIFI, false));
            // A socket closed under a blocked receive() lets its port go a moment later.
            assertTrue(SdkHarness.waitFor(() -> portFree(8091), 1000));
            assertFalse(near(d1) || near(d2));
            SdkHarness.waitFor(() -> notices.size() >= 2, 1000);
            assertEquals(new HashSet<>(Arrays.asList("off AABBCC000001", "off AABBCC000002")), new HashSet<>(notices));
            // The scanner scans every 5 s: a running one would have asked the devices again.
            int scans = d1.getUdpRequestCount();
            // Waits 5.5 s, past one 5 s scan period; neither a new request nor a device coming
            // back near may appear.
            assertFalse(SdkHarness.waitFor(() -> d1.getUdpRequestCount() > scans || near(d1), 5500));

            notices.clear();
            SdkHarness.wifi(true);
            SdkHarness.broadcast(SdkHarness.networkState(ConnectivityManager.TYPE_WIFI, true));
            // Checked without waiting: handling the reconnect broadcast must already have rebound
            // the port.
            assertFalse(portFree(8091));
            assertTrue(SdkHarness.waitFor(() -> near(d1) && near(d2) && notices.size() >= 2, 2000));
            assertEquals(new HashSet<>(Arrays.asList("on AABBCC000001", "on AABBCC000002")), new HashSet<>(notices));
        } finally {
            d1.stop();
            d2.stop();
        }
    }

    private static boolean near(DeviceStandIn device) {
        DTDeviceState state = DeviceManager.getDevicesState(device.getMac());
        return state != null && state.isNearOnline();
    }

    /**
     * Binding succeeds only if no socket holds the port; try-with-resources releases it at once.
     */
    private static boolean portFree(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }
}
