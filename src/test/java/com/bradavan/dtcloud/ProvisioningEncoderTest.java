package com.bradavan.dtcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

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
        ProvisioningVendorTest.provision(DeviceManager.WIFI_MWR, true, "ezpr22", "ACCF23000077", "127.0.0.27", 40000);
    }

    @Test
    public void easyLinkLengthsCarryTheCredentials() throws Exception {
        ProvisioningVendorTest.provision(DeviceManager.WIFI_6060, false, "easylink3", "ACCF23000078", "127.0.0.28", 20000);
    }
}
