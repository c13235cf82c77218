/*
 * Checks that a network state observer added through DtCloudManager gets the system's broadcasts
 * only after SDK init and only until it is removed. Adding before init must throw a
 * RuntimeException with a fixed message. After init the same observer is added twice, three
 * intents are broadcast, and the observer must see each one once, in order, with the first
 * carrying a connected NetworkInfo. Sending the same intents again after removal must leave the
 * count at three.
 */
package com.bradavan.dtcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.net.NetworkStateObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An app's network state observer gets the system's broadcasts until it is removed. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    @Test
    public void appObserverGetsEachBroadcastUntilRemoved() {
        // Intents are recorded in arrival order, so the action list below also checks delivery
        // order.
        List<Intent> got = new ArrayList<>();
        NetworkStateObserver observer = (context, intent) -> got.add(intent);
        try {
            DtCloudManager.addNetworkStateObserver(observer);
            fail("adding before init must throw");
        } catch (RuntimeException e) {
            assertEquals("Not have been init!", e.getMessage());
        }
        SdkHarness.init(null);
        DtCloudManager.addNetworkStateObserver(observer);
        // Adding the same observer a second time must not double its delivery, since the check
        // below expects exactly one entry for each intent sent.
        DtCloudManager.addNetworkStateObserver(observer);
        Intent[] sent = {SdkHarness.networkState(ConnectivityManager.TYPE_WIFI, true),
                new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true),
                SdkHarness.connectivity(true)};
        for (Intent intent : sent) {
            SdkHarness.broadcast(intent);
        }
        assertEquals(Arrays.asList(WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION,
                ConnectivityManager.CONNECTIVITY_ACTION), got.stream().map(Intent::getAction).toList());
        // The first intent comes from networkState(TYPE_WIFI, true), so its NetworkInfo extra must
        // report a connection.
        NetworkInfo info = got.get(0).getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        assertTrue(info.isConnected());

        DtCloudManager.removeNetworkStateObserver(observer);
        for (Intent intent : sent) {
            SdkHarness.broadcast(intent);
        }
        // Three, not six: none of the second round reached the removed observer.
        assertEquals(3, got.size());
    }
}
