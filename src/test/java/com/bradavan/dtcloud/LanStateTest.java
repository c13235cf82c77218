package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.packet.UdpReceivePacket;
import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.util.LogBuffer;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;
import com.bradavan.dtcloud.push.DTIDeviceMessageSourceCallback;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DeviceStandIn;

/** The search, the scanner and broadcast listener init starts on Wi-Fi, near state expiry, and the state calls. */
@RunWith(RobolectricTestRunner.class)
public class LanStateTest {
    /**
     * Notices arrive on SDK threads, hence the copy-on-write lists.
     */
    private final List<String> notices = new CopyOnWriteArrayList<>();
    private final DTIDeviceStateCallback states = new DTIDeviceStateCallback() {
        @Override
        public void onDeviceOnlineNotice(DTDeviceState s) {
            notices.add("on " + s.getMac() + " near " + s.isNearOnline() + " remote " + s.isRemoteOnline());
        }

        @Override
        public void onDeviceOfflineNotice(DTDeviceState s) {
            notices.add("off " + s.getMac());
        }
    };
    private final List<DeviceStandIn> devices = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // init gets null for the URL, as nothing in these tests calls the cloud.
        SdkHarness.init(null);
        DeviceManager.registerDeviceStateCallback(states);
    }

    @After
    public void tearDown() {
        DeviceManager.unregisterDeviceStateCallback(states);
        // Stops any search a test left running, so its 2 s repeats do not reach later tests.
        DeviceManager.stopSearchDevice();
        devices.forEach(DeviceStandIn::stop);
    }

    private DeviceStandIn device(String mac, String type, String ip, boolean answering) throws Exception {
        DeviceStandIn d = new DeviceStandIn(mac, type, ip);
        d.setAnswering(answering);
        d.start();
        devices.add(d);
        return d;
    }

    @Test
    public void searchReportsOnlyTheAskedTypeUntilStopped() throws Exception {
        device("A0B1C2000011", "12", "127.0.0.2", true);
        device("A0B1C2000012", "13", "127.0.0.3", true);
        List<String> found = new CopyOnWriteArrayList<>();
        DeviceManager.startSearchDevice(13, new DTIDeviceConnectCallback() {
            @Override
            public void onSuccess(DTConnectedDevice d) {
                found.add(d.getMac() + " " + d.getModuleIp() + " " + d.getType() + " " + d.getDataId());
            }

            @Override
            public void onFail(int code, String msg) {
                found.add("fail " + code);
            }
        });
        // the search repeats every 2 s; by its second answer the type 12 device has answered twice too
        assertTrue(waitFor(() -> found.size() >= 2, 6000));
        // Every answer must be the type 13 device with data id 0. None may come from the type 12
        // device, although it answered as well.
        for (String f : found) {
            assertEquals("A0B1C2000012 127.0.0.3 13 0", f);
        }
        DeviceManager.stopSearchDevice();
        int n = found.size();
        // A 2.5 s sleep spans more than one 2 s repeat, so an unchanged count shows the search has
        // stopped.
        Thread.sleep(2500);
        assertEquals(n, found.size());
    }

    @Test
    public void scannerAndBroadcastListenerBringDevicesOnlineUntilTheNearStateExpires() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        DeviceManager.registerDeviceMessageCallback(new DTIDeviceMessageSourceCallback() {
            @Override
            public void onMessageReceive(String mac, String type, byte[] body, String source) {
                messages.add(mac + " " + type + " " + body[0] + " " + source);
            }

            @Override
            public void onMessageReceive(String mac, String type, byte[] body) {
            }
        });
        // The answering device is found by the scanner and comes online near-only, with remote
        // false. The last UDP command it received is 5.
        DeviceStandIn scanned = device("A0B1C2000001", "12", "127.0.0.2", true);
        assertTrue(waitFor(() -> notices.contains("on A0B1C2000001 near true remote false"), 8000));
        assertEquals(5, scanned.getLastUdpCommand());

        // The silent device does not answer the scan, so only its announcement brings it online.
        // That announcement also delivers its switch value as a 0801 message carrying the source
        // string shown.
        DeviceStandIn silent = device("A0B1C2000002", "12", "127.0.0.3", false);
        silent.setSwitch(1);
        silent.announce();
        assertTrue(waitFor(() -> notices.contains("on A0B1C2000002 near true remote false")
                && messages.contains("A0B1C2000002 0801 1 广播"), 5000));
        assertTrue(DeviceManager.getDevicesState("A0B1C2000002").isNearOnline());

        scanned.stopLan();
        long stopped = System.currentTimeMillis();
        // The off notice must come between 24 s and 42 s after stopLan. The near state therefore
        // lapses on a timer rather than at once, and the 45 s wait leaves room for the latest
        // allowed time.
        assertTrue(waitFor(() -> notices.contains("off A0B1C2000001"), 45000));
        long took = System.currentTimeMillis() - stopped;
        assertTrue("expired after " + took, took > 24000 && took < 42000);
        assertFalse(DeviceManager.getDevicesState("A0B1C2000001").isOnline());
    }

    @Test
    public void setAndChangeStatesNotifyAndReadBack() {
        String mac = "A0B1C2000009";
        // An unknown MAC has no state object at all, rather than an offline one.
        assertNull(DeviceManager.getDevicesState(mac));
        // setDeviceState sets only the remote flag: near stays false and isOnline follows remote.
        // The notice is waited for because it arrives asynchronously.
        DeviceManager.setDeviceState(mac, true);
        DTDeviceState s = DeviceManager.getDevicesState(mac);
        assertTrue(s.isRemoteOnline() && !s.isNearOnline() && s.isOnline());
        assertTrue(waitFor(() -> notices.contains("on " + mac + " near false remote true"), 2000));
        DeviceManager.setDeviceState(mac, false);
        assertFalse(DeviceManager.getDevicesState(mac).isOnline());
        assertTrue(waitFor(() -> notices.contains("off " + mac), 2000));
        notices.clear();
        // changeDeviceRemoteState with 1 and 0 gives the same state and the same notices as
        // setDeviceState with true and false.
        DeviceManager.changeDeviceRemoteState(mac, 1);
        assertTrue(DeviceManager.getDevicesState(mac).isRemoteOnline());
        assertTrue(waitFor(() -> notices.contains("on " + mac + " near false remote true"), 2000));
        DeviceManager.changeDeviceRemoteState(mac, 0);
        assertFalse(DeviceManager.getDevicesState(mac).isOnline());
        assertTrue(waitFor(() -> notices.contains("off " + mac), 2000));
    }

    /** A device reply with empty values (no user in k6 yet) is still read. */
    @Test
    public void aReplyWithEmptyValuesIsStillRead() throws Exception {
        // Parses device-info key-value text directly. The empty k2 and k6 values must not stop ip,
        // mac and type from being read.
        DeviceInfo info = new UdpReceivePacket(new byte[0], new LogBuffer("test"))
                .parseDeviceInfo("ip$127.0.0.3&mac$A0B1C2000033&type$12&k2$&k6$".getBytes("utf-8"));
        assertEquals("A0B1C2000033 12 127.0.0.3", info.getMac() + " " + info.getType() + " " + info.getModuleIp());
    }
}
