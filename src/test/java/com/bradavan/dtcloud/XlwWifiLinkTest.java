/*
 * Provisions with WIFI_XLW_6060. The credentials must reach the DeviceStandInXlw receiver, and the
 * search that follows must pass over a type 13 device and report the type 12 lamp once it starts.
 * The lamp shares its MAC and address with the receiver, so both belong to one device. The cloud
 * and the receiver close through try-with-resources; the two plain devices stop in finally.
 */
package com.bradavan.dtcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.DeviceStandInXlw;

/** WIFI_XLW_6060: XlwSmartConfig provisions through XlwSuite, then finds the device by type on 8090. */
@RunWith(RobolectricTestRunner.class)
public class XlwWifiLinkTest {
    @Test
    public void xlwSmartConfigProvisionsAndReportsTheDeviceOfItsType() throws Exception {
        DeviceStandIn lamp = new DeviceStandIn("ACCF23000061", "12", "127.0.0.3");
        DeviceStandIn other = new DeviceStandIn("ACCF23000062", "13", "127.0.0.4");
        try (CloudStandIn cloud = new CloudStandIn(SdkHarness.APP_KEY);
             DeviceStandInXlw xlw = new DeviceStandInXlw("ACCF23000061", "1.0", "1", "", "127.0.0.3")) {
            SdkHarness.init(cloud.getBaseUrl());
            SdkHarness.register(cloud, "13800000061", "pw1");
            xlw.start();
            other.start();
            SdkHarness.DeviceResult r = new SdkHarness.DeviceResult();
            DeviceManager.startDeviceMatchingLan(SdkHarness.app(), DeviceManager.WIFI_XLW_6060, 12, "lamp",
                    "home net", "pass,1", r);
            assertTrue(SdkHarness.waitFor(() -> xlw.getSsid() != null, 3000));
            assertEquals("home net pass,1", xlw.getSsid() + " " + xlw.getPass());
            assertTrue(SdkHarness.waitFor(() -> other.getUdpRequestCount() > 0, 3000));
            // The lamp starts only after the other device was asked, so the search has already
            // passed over type 13 when the right device appears.
            lamp.start();
            assertTrue(SdkHarness.waitFor(() -> r.done, 5000));
            assertEquals("ACCF23000061 12 127.0.0.3", r.device.getMac() + " " + r.device.getType() + " " + r.device.getModuleIp());
            // Once the device is reported, the smartconfig count must stay put for 500 ms, showing
            // that sending ended.
            int sent = xlw.getRequestCount("smartconfig");
            SdkHarness.waitFor(() -> false, 500);
            assertEquals(sent, xlw.getRequestCount("smartconfig"));
        } finally {
            lamp.stop();
            other.stop();
        }
    }
}
