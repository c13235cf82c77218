/*
 * Checks provisioning modes that hand WiFi credentials to a device through DeviceStandInAp's
 * receivers, and checks that the device is then found, bound or not. setUp starts the broker,
 * resets and re-inits the SDK against a fresh CloudStandIn, gives the shadow WifiManager a DHCP
 * gateway and points ApLinkManager at the AP's config URL. provision stops the device before each
 * round, and received reads back what the AP got over a given channel. The tests also check what
 * is left afterwards: freed UDP ports, Volley dispatcher threads, a closed gateway link, and
 * time-out codes.
 */
package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.app;
import static com.bradavan.dtcloud.SdkHarness.callDevice;
import static com.bradavan.dtcloud.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.device.link.easylink.ApLinkManager;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.function.Consumer;

import standin.Broker;
import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.DeviceStandInAp;

/** WIFI_MWR_AP, WIFI_BX_SMART, AP search and AP mode against the device's provisioning receivers. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningApTest {
    private static final String MAC = "ACCF23000081";
    private static final Broker broker = new Broker();
    private CloudStandIn cloud;
    private DeviceStandIn device;
    private DeviceStandInAp ap;

    @Before
    public void setUp() throws Exception {
        broker.start();
        // Reset only when an earlier test left the SDK initialised, so that init below starts from
        // scratch.
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
        }
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
        SdkHarness.register(cloud, "13800000081", "pw1");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        // The apMode tests expect their request at the gateway, so the shadow WifiManager has to
        // report one.
        shadowOf(wifi()).setDhcpInfo(dhcp);
        device = new DeviceStandIn(MAC, "12");
        ap = new DeviceStandInAp(device);
        ap.start();
        // Config posts go to ap's URL, so what the device would have received can be read back
        // from ap.
        ApLinkManager.getInstance().setConfigUrl(ap.getConfigUrl());
    }

    @After
    public void tearDown() {
        // Matching stops before ap and device do, so no round is still talking to them while they
        // shut down.
        DeviceManager.stopDeviceMatchingNetwork();
        ap.stop();
        device.stop();
        cloud.close();
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Runs one provisioning with the device off its LAN; the device found is of type 12, bound or not. */
    private void provision(boolean bind, Consumer<DTIDeviceConnectCallback> start) {
        device.stop();
        SdkHarness.DeviceResult r = callDevice(start);
        assertTrue(r.toString(), r.device != null);
        // For example, an unbound result has data id "0" and gives "ACCF23000081 12 false"; any
        // other data id counts as bound.
        String found = r.device.getMac() + " " + r.device.getType() + " " + !"0".equals(r.device.getDataId());
        assertEquals(MAC + " 12 " + bind, found);
    }

    /**
     * Binding the port is the probe: it succeeds only if no socket holds it, and
     * try-with-resources releases it at once so the probe itself does not block the next round.
     */
    private static boolean udpPortFree(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Counts live Volley NetworkDispatcher threads, so a test can check a round leaves none of its
     * own running.
     */
    private static int volleyDispatchers() {
        return (int) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    /**
     * Null until ap has got credentials over that channel, which lets a test poll for the
     * request's arrival.
     */
    private String received(String via) {
        DeviceStandInAp.Credentials c = ap.getCredentials(via);
        return c == null ? null : c.ssid + " " + c.password;
    }

    /**
     * The bind flag is part of the password ("pass true" or "pass false"), so the credentials ap
     * holds show which round delivered them.
     */
    private static void apMode(boolean bind, String ssid, DTIDeviceConnectCallback cb) {
        DeviceManager.startApModeMatchingNetwork(app(), DeviceManager.WIFI_AP_TYPE_THIRD, 12, bind, "lamp", ssid,
                "pass " + bind, "127.0.0.1", "ota.local", cb);
    }

    /**
     * Two rounds, LAN matching unbound and then network matching bound, with different SSIDs and
     * passwords, so the second assertion can only pass on credentials from the second round.
     */
    private void provisionModule(int module, String via) {
        provision(false, cb -> DeviceManager.startDeviceMatchingLan(app(), module, 12, "lamp", "home", "pass 1", cb));
        assertEquals("home pass 1", received(via));
        // the broadcaster of the first round lets go of its fixed ports a moment after it stops
        assertTrue(waitFor(() -> udpPortFree(40050) && udpPortFree(10000), 3000));
        provision(true, cb -> DeviceManager.startDeviceMatchingNetwork(app(), module, 12, "lamp", "home2", "pass 2",
                cb));
        assertEquals("home2 pass 2", received(via));
    }

    @Test
    public void mwrApPostsCredentialsJoinsTheNetworkAndFindsTheDevice() {
        // Baseline taken before provisioning, so the wait below checks the count goes back to it
        // rather than to zero.
        int dispatchers = volleyDispatchers();
        provisionModule(DeviceManager.WIFI_MWR_AP, "http");
        assertTrue(waitFor(() -> volleyDispatchers() == dispatchers, 3000));
        // WifiConfiguration SSIDs are stored in quotes, hence the quoted "home2"; the wait covers
        // the SDK joining the network after the device is found.
        assertTrue(waitFor(() -> shadowOf(wifi()).getLastEnabledNetwork() != null && "\"home2\"".equals(
                shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first).SSID), 3000));
        WifiConfiguration joined = shadowOf(wifi()).getWifiConfiguration(
                shadowOf(wifi()).getLastEnabledNetwork().first);
        assertEquals("\"home2\" \"pass 2\"", joined.SSID + " " + joined.preSharedKey);
    }

    @Test
    public void bxSmartConfigBroadcastsCredentialsTakesTheAckAndFindsTheDevice() {
        provisionModule(DeviceManager.WIFI_BX_SMART, "smartconfig");
    }

    @Test
    public void apModeSendsTheRequestToTheGatewayAndTakesTheDeviceFromIts6812Report() {
        // Besides SSID and password, the gateway request carries a user field and the MQTT and OTA
        // domains passed to apMode.
        provision(false, cb -> apMode(false, "home", cb));
        DeviceStandInAp.Credentials c = ap.getCredentials("gateway");
        assertEquals("home pass false 10000 127.0.0.1 ota.local",
                c.ssid + " " + c.password + " " + c.user + " " + c.mqttDomain + " " + c.otaDomain);
        provision(true, cb -> apMode(true, "home2", cb));
        assertEquals("home2 pass true", received("gateway"));
    }

    @Test
    public void apSearchReportsAnyDeviceAndStopApSearchEndsIt() throws Exception {
        device.start();
        // The device is running before the search starts, so any device answering is reported.
        SdkHarness.DeviceResult found = callDevice(DeviceManager::startApSearch);
        assertEquals(MAC + " 12", found.device.getMac() + " " + found.device.getType());

        device.stop();
        SdkHarness.DeviceResult stopped = new SdkHarness.DeviceResult();
        DeviceManager.startApSearch(stopped);
        DeviceManager.stopApSearch();
        device.start();
        // The device comes back only after stopApSearch, so a search that had really ended must
        // not finish within the wait.
        assertFalse(waitFor(() -> stopped.done, 2500));
    }

    @Test
    public void apModeStopClosesTheGatewayLinkAndApModeAndApSearchTimeOut() {
        // With ap not answering, the request still reaches the gateway but gets no reply, so only
        // stopApModeMatchingNetwork ends that round.
        ap.setAnswering(false);
        SdkHarness.DeviceResult stopped = new SdkHarness.DeviceResult();
        apMode(false, "home", stopped);
        assertTrue(waitFor(() -> received("gateway") != null, 5000));
        DeviceManager.stopApModeMatchingNetwork();
        assertTrue(waitFor(() -> !ap.isGatewayConnected(), 2000));

        SdkHarness.DeviceResult mode = new SdkHarness.DeviceResult();
        SdkHarness.DeviceResult search = new SdkHarness.DeviceResult();
        apMode(false, "home", mode);
        DeviceManager.startApSearch(search);
        // Neither round can succeed, so both end by their own time-outs; the long wait leaves room
        // for them.
        assertTrue(waitFor(() -> mode.done && search.done, 52000));
        // Both time-outs must report the same code, and the round ended by stop must never have
        // called back.
        assertEquals("30100 30100 false", mode.code + " " + search.code + " " + stopped.done);
    }
}
