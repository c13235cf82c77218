/*
 * Runs two provisioning encoders end to end through ProvisioningVendorTest.provision, and checks
 * EasyLink with UTF-8 credentials while its TCP port is already bound. Each test starts from a
 * freshly initialised SDK with an account registered against its own CloudStandIn, and tearDown
 * stops any matching still running before closing the cloud.
 */
package com.bradavan.dtcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.DeviceStandInLink;

/** WIFI_MWR (EZPR22 multicast groups) and WIFI_6060 (EasyLink datagram lengths): the device decodes what the SDK sends. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningEncoderTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
        }
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
        SdkHarness.register(cloud, "13800000077", "pw1");
    }

    @After
    public void tearDown() {
        DeviceManager.stopDeviceMatchingNetwork();
        cloud.close();
    }

    @Test
    public void mwrMulticastCarriesTheCredentialsAndBinds() throws Exception {
        // Each case uses its own MAC and loopback address, so the devices of different tests never
        // answer for each other.
        ProvisioningVendorTest.provision(DeviceManager.WIFI_MWR, true, "ezpr22", "ACCF23000077", "127.0.0.27", 40000);
    }

    @Test
    public void easyLinkLengthsCarryTheCredentials() throws Exception {
        ProvisioningVendorTest.provision(DeviceManager.WIFI_6060, false, "easylink3", "ACCF23000078", "127.0.0.28", 20000);
    }

    /** UTF-8 credentials, with EasyLink's TCP port 8209 already taken: no thread of the SDK dies. */
    @Test
    public void easyLinkCarriesUtf8CredentialsWhileItsTcpPortIsTaken() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of dropped; the finally block
        // puts the earlier handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        DeviceStandIn device = new DeviceStandIn("ACCF23000074", "12", "127.0.0.24");
        // Holding port 8209 for the whole run means the SDK cannot bind it; both sockets close
        // when the try ends.
        try (ServerSocket taken = new ServerSocket(8209); DeviceStandInLink link = new DeviceStandInLink(device)) {
            link.start();
            SdkHarness.DeviceResult r = new SdkHarness.DeviceResult();
            DeviceManager.startDeviceMatchingLan(SdkHarness.app(), DeviceManager.WIFI_6060, 12, "lamp", "家里 wifi", "密码1", r);
            // The result of waitFor is not checked here; assertNotNull below fails with r's text
            // if the round never found the device.
            SdkHarness.waitFor(() -> r.done, 20000);
            assertNotNull(r.toString(), r.device);
            // One string shows SSID, password and crashes together on failure; "[]" means no
            // thread died with an uncaught exception.
            assertEquals("家里 wifi 密码1 []", link.getSsid() + " " + link.getPassword() + " " + crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            device.stop();
        }
    }
}
