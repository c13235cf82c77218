/*
 * Checks how DeviceManager's locally held remote-online state follows Android connectivity and
 * Wi-Fi broadcasts sent through SdkHarness. One device is bound on a CloudStandIn and marked
 * online by a list fetch. A state callback then records the off and on notices in the order they
 * arrive. The remote helper reads the local state and treats a missing entry as off. Later
 * broadcasts are checked either at once or with waits, depending on whether a cloud fetch is
 * expected.
 */
package com.bradavan.dtcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudStandIn;

/** Remote states follow the network: off when it is lost, asked of the cloud again when it is back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityStateTest {

    /**
     * A bare 12-hex MAC without colons, bound with type 12.
     */
    private static final String MAC = "AABBCC000003";

    @Test
    public void networkLostTurnsRemoteOffAndBackAsksTheCloudWhenAllAreOff() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn(SdkHarness.APP_KEY)) {
            SdkHarness.init(cloud.getBaseUrl());
            SdkHarness.register(cloud, "13800000001", "pw1");
            SdkHarness.DeviceResult bound = SdkHarness.callDevice(cb -> DeviceManager.bindDeviceBySearch(MAC, 12, "lamp", cb));
            assertTrue(bound.toString(), bound.device != null);
            cloud.setDeviceStatus(MAC, 1);
            SdkHarness.ok(DeviceManager::getBindDevices);
            assertTrue(remote());
            List<String> notices = new ArrayList<>();
            DeviceManager.registerDeviceStateCallback(new DTIDeviceStateCallback() {
                public void onDeviceOnlineNotice(DTDeviceState s) {
                    notices.add("on " + s.getMac());
                }

                public void onDeviceOfflineNotice(DTDeviceState s) {
                    notices.add("off " + s.getMac());
                }
            });

            // Wi-Fi is turned off first, so the lost-connectivity broadcast that follows finds no
            // network. The supplicant broadcast in between leaves the remote state on.
            SdkHarness.wifi(false);
            // The supplicant's connection state is not acted on.
            SdkHarness.broadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
            assertTrue(remote());
            SdkHarness.broadcast(SdkHarness.connectivity(false));
            // Checked straight after the broadcast without waiting: the remote state is turned off
            // during the broadcast handling itself.
            assertFalse(remote());
            SdkHarness.wifi(true);
            // When connectivity returns, every device is remote-off. The SDK then fetches from the
            // cloud, and the wait covers that fetch and both notices.
            SdkHarness.broadcast(SdkHarness.connectivity(true));
            assertTrue(SdkHarness.waitFor(() -> remote() && notices.size() == 2, 5000));
            assertEquals(Arrays.asList("off " + MAC, "on " + MAC), notices);

            // With a device remote-on, connectivity back asks nothing; a Wi-Fi state always asks.
            cloud.setDeviceStatus(MAC, 0);
            SdkHarness.broadcast(SdkHarness.connectivity(true));
            assertFalse(SdkHarness.waitFor(() -> !remote(), 1000));
            SdkHarness.broadcast(SdkHarness.networkState(ConnectivityManager.TYPE_WIFI, true));
            assertTrue(SdkHarness.waitFor(() -> !remote(), 5000));
            // Wi-Fi lost with no network left turns remote states off as well.
            cloud.setDeviceStatus(MAC, 1);
            // The device is off again locally, so connectivity coming back fetches status 1 and
            // turns it on.
            SdkHarness.broadcast(SdkHarness.connectivity(true));
            assertTrue(SdkHarness.waitFor(ConnectivityStateTest::remote, 5000));
            SdkHarness.wifi(false);
            SdkHarness.broadcast(SdkHarness.networkState(ConnectivityManager.TYPE_WIFI, false));
            // No wait is needed here either: losing Wi-Fi with no network left turns the state off
            // during the broadcast.
            assertFalse(remote());
        }
    }

    /**
     * Treats an unknown MAC, which has no state object, the same as remote-off.
     */
    private static boolean remote() {
        DTDeviceState state = DeviceManager.getDevicesState(MAC);
        return state != null && state.isRemoteOnline();
    }
}
