/*
 * Runs Wi-Fi provisioning for several module kinds against a local CloudStandIn and a
 * DeviceStandIn reached through a DeviceStandInLink. For each module it checks three things: the
 * credentials the link heard, the device passed to the callback, and, when binding, the account's
 * bound-device list. setUp resets any earlier SDK init, starts a fresh cloud, inits the SDK
 * against it and registers a user, which logs in; every start call below needs that login. The
 * shared provision helper drives one module per test, while the remaining tests cover an activated
 * device, a device of the wrong type, a linker that fails, stopping a search, and refused calls.
 */
package com.bradavan.dtcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtcloud.result.UserDevicesResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.DeviceStandInLink;

/**
 * WIFI_QK, WIFI_HF, WIFI_LX, WIFI_LX_LIANG_MING through their vendor SDKs, an activated device's provisioning,
 * and the error paths of provisioning.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningVendorTest {
    /**
     * Holds a space, so a split on the way would break the equality checks below.
     */
    static final String SSID = "my home";
    /**
     * Holds '&', '=' and a space, so any escaping or splitting on the way would show up in the
     * credentials the link reports.
     */
    static final String PASSWORD = "p&w=1 x";
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps static state within the JVM, so an init left by an earlier test is reset
        // before init runs again.
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
        }
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
        SdkHarness.register(cloud, "13800000071", "pw1");
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that started a LAN search, so no search keeps
        // going once its cloud is closed.
        DeviceManager.stopDeviceMatchingNetwork();
        cloud.close();
    }

    /**
     * bind chooses startDeviceMatchingNetwork, which the checks expect to bind the device to the
     * account; otherwise startDeviceMatchingLan leaves it unbound with data id "0". The result
     * returns before its callback fires, so callers wait on r.done.
     */
    static SdkHarness.DeviceResult start(int module, boolean bind) {
        SdkHarness.DeviceResult r = new SdkHarness.DeviceResult();
        if (bind) {
            DeviceManager.startDeviceMatchingNetwork(SdkHarness.app(), module, 12, "lamp", SSID, PASSWORD, r);
        } else {
            DeviceManager.startDeviceMatchingLan(SdkHarness.app(), module, 12, "lamp", SSID, PASSWORD, r);
        }
        return r;
    }

    /** Provisions a type 12 device; checks the credentials it heard and the device reported (bound or not). */
    static void provision(int module, boolean bind, String source, String mac, String ip, long millis) throws Exception {
        DeviceStandIn device = new DeviceStandIn(mac, "12", ip);
        // try-with-resources closes the link, while the device itself still needs stop() in the
        // finally block.
        try (DeviceStandInLink link = new DeviceStandInLink(device)) {
            link.start();
            SdkHarness.DeviceResult r = start(module, bind);
            // The wait's result is ignored; a timeout surfaces in the null-device assertion below,
            // which prints r's text.
            SdkHarness.waitFor(() -> r.done, millis);
            // source names which SDK path reached the device, e.g. "easylink" for WIFI_QK and
            // "smartlinklib" for both WIFI_LX variants.
            assertEquals(source + " " + SSID + " " + PASSWORD, link.getSource() + " " + link.getSsid() + " " + link.getPassword());
            assertNotNull(r.toString(), r.device);
            assertEquals(mac + " 12 " + ip, r.device.getMac() + " " + r.device.getType() + " " + r.device.getModuleIp());
            if (bind) {
                UserDevicesResult list = SdkHarness.ok(DeviceManager::getBindDevices);
                // A fresh account per test with one provisioned device means the bound entry is
                // the first.
                UserDevicesResult.DataBean bound = list.getData().get(0);
                assertEquals(mac + " lamp", bound.getMac() + " " + bound.getName());
                // A bound device gets a data id other than "0", while an unbound one keeps "0".
                assertFalse("0".equals(r.device.getDataId()));
            } else {
                assertEquals("0", r.device.getDataId());
            }
        } finally {
            device.stop();
        }
    }

    @Test
    public void qkProvisionsThroughEasylinkP2P() throws Exception {
        // Each vendor test uses its own MAC and loopback address, so the assertions match only its
        // own device.
        provision(DeviceManager.WIFI_QK, false, "easylink", "ACCF23000071", "127.0.0.21", 5000);
    }

    @Test
    public void hfProvisionsThroughMulticastSmartLinkerAndBinds() throws Exception {
        provision(DeviceManager.WIFI_HF, true, "hiflying", "ACCF23000072", "127.0.0.22", 5000);
    }

    @Test
    public void lxProvisionsThroughSmartLinkManipulator() throws Exception {
        provision(DeviceManager.WIFI_LX, false, "smartlinklib", "ACCF23000073", "127.0.0.23", 5000);
    }

    @Test
    public void lxLiangMingProvisionsThroughSmartLinkManipulatorAndBinds() throws Exception {
        provision(DeviceManager.WIFI_LX_LIANG_MING, true, "smartlinklib", "ACCF23000074", "127.0.0.24", 5000);
    }

    @Test
    public void activatedDeviceProvisionsAndBindsThroughNewDeviceBind() throws Exception {
        DeviceStandIn device = new DeviceStandIn("ACCF23000079", "12", "127.0.0.29");
        try (DeviceStandInLink link = new DeviceStandInLink(device)) {
            link.start();
            // callDevice waits up to 10 s for the callback before the checks run.
            SdkHarness.DeviceResult r = SdkHarness.callDevice(cb -> DeviceManager.startActivatedDeviceMatchingNetwork(
                    SdkHarness.app(), DeviceManager.WIFI_LX, 12, "lamp", SSID, PASSWORD, cb));
            assertNotNull(r.toString(), r.device);
            assertEquals(SSID + " " + PASSWORD, link.getSsid() + " " + link.getPassword());
            // Exactly one new/device/bind request reached the cloud, so the activated path binds
            // through that endpoint once.
            assertEquals(1, cloud.requestCount("new/device/bind"));
            UserDevicesResult list = SdkHarness.ok(DeviceManager::getBindDevices);
            UserDevicesResult.DataBean bound = list.getData().get(0);
            // The bound entry's id must equal the data id the callback reported.
            assertEquals("ACCF23000079 lamp " + r.device.getDataId(), bound.getMac() + " " + bound.getName() + " " + bound.getId());
        } finally {
            device.stop();
        }
    }

    @Test
    public void deviceOfAnotherTypeIsNotTakenAndTheTimeoutReports30100() throws Exception {
        // Type 13 differs from the requested type 12, so the search must not take this device.
        DeviceStandIn other = new DeviceStandIn("ACCF23000075", "13", "127.0.0.25");
        try (DeviceStandInLink link = new DeviceStandInLink(other)) {
            link.start();
            SdkHarness.DeviceResult r = start(DeviceManager.WIFI_LX, false);
            // More than one UDP request shows the search asked repeatedly and still passed the
            // device over.
            assertTrue(SdkHarness.waitFor(() -> other.getUdpRequestCount() > 1, 5000));
            // The long wait lets the search run until it gives up; it must then report no device
            // and code 30100.
            SdkHarness.waitFor(() -> r.done, 55000);
            assertNull(r.device);
            assertEquals(30100, r.code);
        } finally {
            other.stop();
        }
    }

    @Test
    public void hfLinkerThatCannotStartReports30100() {
        // A null password is passed; the outcome expected is a callback failure with 30100, not a
        // thrown exception.
        SdkHarness.DeviceResult r = SdkHarness.callDevice(cb -> DeviceManager.startDeviceMatchingLan(
                SdkHarness.app(), DeviceManager.WIFI_HF, 12, "lamp", SSID, null, cb));
        assertEquals(30100, r.code);
    }

    @Test
    public void stopDeviceMatchingNetworkStopsTheSearch() throws Exception {
        DeviceStandIn lamp = new DeviceStandIn("ACCF23000076", "12", "127.0.0.26");
        // The lamp hears requests but does not answer yet, so the search keeps running until
        // stopped.
        lamp.setAnswering(false);
        try (DeviceStandInLink link = new DeviceStandInLink(lamp)) {
            link.start();
            SdkHarness.DeviceResult r = start(DeviceManager.WIFI_HF, true);
            assertTrue(SdkHarness.waitFor(() -> lamp.getUdpRequestCount() > 0, 5000));
            DeviceManager.stopDeviceMatchingNetwork();
            // Answering starts only after the stop, so a search still running would now complete
            // and call back.
            lamp.setAnswering(true);
            // Idles 300 ms so requests already in flight land before the count is taken.
            SdkHarness.waitFor(() -> false, 300);
            int asked = lamp.getUdpRequestCount();
            SdkHarness.waitFor(() -> r.done, 2500);
            // No new request and no callback within 2.5 s show the search really ended.
            assertEquals(asked, lamp.getUdpRequestCount());
            assertFalse(r.done);
        } finally {
            lamp.stop();
        }
    }

    @Test
    public void nullCallbackAndNoLoginAreRefused() {
        // A null callback is refused by a thrown exception with this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> DeviceManager.startDeviceMatchingLan(
                SdkHarness.app(), DeviceManager.WIFI_QK, 12, "lamp", SSID, PASSWORD, null));
        assertEquals("callback can not been null!", e.getMessage());
        // After logout the same start call throws the login message instead.
        UserManager.logoutUser();
        e = assertThrows(RuntimeException.class, () -> start(DeviceManager.WIFI_QK, true));
        assertEquals("Not have been login!", e.getMessage());
    }
}
