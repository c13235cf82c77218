package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIMqttConnectCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Broker;
import standin.CloudStandIn;
import standin.DeviceStandIn;

/** Push over MQTT: DTService against the broker stand-in, devices that are only remotely online. */
@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {
    private static final Broker BROKER = new Broker();
    private final List<String> msgs = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final DTIDeviceMessageCallback onMsg = (mac, type, body) ->
            msgs.add(mac + " " + type + " " + (type.equals("k_type") ? new String(body) : Arrays.toString(body)));
    private final List<DeviceStandIn> devices = new ArrayList<>();
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        BROKER.start();
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
        SdkHarness.register(cloud, "13900000001", "pw1");
        DeviceManager.registerDeviceMessageCallback(onMsg);
    }

    @After
    public void tearDown() {
        DeviceManager.unregisterDeviceMessageCallback(onMsg);
        DeviceManager.unRegisterMqttConnectCallback();
        devices.forEach(DeviceStandIn::stop);
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
            SdkHarness.pumpServices();
        }
        cloud.close();
    }

    @AfterClass
    public static void stopBroker() {
        BROKER.stop();
    }

    private DeviceStandIn remote(DeviceStandIn d) throws Exception {
        devices.add(d);
        d.startMqtt();
        return d;
    }

    private DeviceStandIn subscribed(String mac) throws Exception {
        DeviceStandIn d = remote(new DeviceStandIn(mac, "3"));
        DeviceManager.subscribeDevice(d.getKey());
        assertTrue(waitFor(() -> remoteOn(d.getKey()), 5000));
        return d;
    }

    private static boolean remoteOn(String key) {
        DTDeviceState s = DeviceManager.getDevicesState(key);
        return s != null && s.isRemoteOnline();
    }

    private void expect(String msg) {
        assertTrue(msgs.toString(), waitFor(() -> msgs.contains(msg), 5000));
    }

    /** The SDK's Paho threads (client id paho...); its receiver ends after connectionLost has run. */
    private static boolean sdkThreads(String kind) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("MQTT " + kind + ": paho.*"));
    }

    private void connectCallback() {
        DeviceManager.registerMqttConnectCallback(new DTIMqttConnectCallback() {
            public void onConnectionSuccess() {
                events.add("up");
            }

            public void onConnectionLost() {
                events.add("lost");
            }
        });
    }

    @Test
    public void mqttConnectAndLoss() throws Exception {
        connectCallback();
        DtCloudManager.reset();
        SdkHarness.pumpServices();
        SdkHarness.init(cloud.getBaseUrl());
        assertTrue(waitFor(() -> events.size() == 1, 5000));
        BROKER.stop();
        assertTrue(waitFor(() -> events.size() == 2, 5000));
        BROKER.start();
        assertTrue(waitFor(() -> events.size() == 3, 10000));
        assertEquals(Arrays.asList("up", "lost", "up"), events);

        DeviceManager.unRegisterMqttConnectCallback();
        BROKER.stop();
        assertTrue(waitFor(() -> !sdkThreads("Rec"), 5000));
        assertFalse(waitFor(() -> events.size() > 3, 200));
        // stopped while the connection is down: nothing of it is left to reconnect
        DtCloudManager.reset();
        SdkHarness.pumpServices();
        assertTrue(waitFor(() -> !sdkThreads("\\w+"), 5000));
    }

    @Test
    public void pushComesUpWhenTheBrokerStartsAfterInit() throws Exception {
        connectCallback();
        DtCloudManager.reset();
        SdkHarness.pumpServices();
        BROKER.stop();
        SdkHarness.init(cloud.getBaseUrl());
        assertTrue(waitFor(() -> events.contains("lost"), 5000));
        BROKER.start();
        assertTrue(events.toString(), waitFor(() -> events.contains("up"), 10000));
        DeviceStandIn d = subscribed("AC:CF:23:00:04:01");
        DeviceManager.sendMessage(d.getKey(), "k0$1&k2$1".getBytes(), new SdkHarness.Result<>());
        expect(d.getKey() + " k_type k0$1&k1$" + d.getKey() + "&k2$1");
    }

    /** Whether d's up-topic messages reach the message callback; m (subscribed) orders through DTService. */
    private void assertReaches(DeviceStandIn d, DeviceStandIn m, boolean yes) {
        flush(m);
        int before = count(d);
        d.publishState(0);
        flush(m);
        assertEquals(d.getKey() + " " + msgs, yes, waitFor(() -> count(d) > before, yes ? 5000 : 0));
    }

    private void flush(DeviceStandIn m) {
        int before = count(m);
        DeviceManager.sendMessage(m.getKey(), "0001", "01", 2, new SdkHarness.Result<>());
        assertTrue(waitFor(() -> count(m) > before, 5000));
    }

    private int count(DeviceStandIn d) {
        return (int) msgs.stream().filter(s -> s.startsWith(d.getKey() + " ")).count();
    }

    private String bind(DeviceStandIn d) {
        SdkHarness.DeviceResult r = SdkHarness.callDevice(cb -> DeviceManager.bindDeviceBySearch(d.getKey(), 3, "lamp", cb));
        assertNotNull(r.toString(), r.device);
        return r.device.getDataId();
    }

    @Test
    public void subscriptions() throws Exception {
        DeviceStandIn a = remote(new DeviceStandIn("AC:CF:23:00:01:01", "3"));
        DeviceStandIn m = remote(new DeviceStandIn("AC:CF:23:00:01:02", "3"));
        cloud.setDeviceStatus(m.getKey(), 1);
        bind(m);
        assertTrue(waitFor(() -> remoteOn(m.getKey()), 5000));
        assertReaches(a, m, false);
        DeviceManager.subscribeDevice(a.getKey());
        assertReaches(a, m, true);
        DeviceManager.unsubscribeDevice(a.getKey());
        assertReaches(a, m, false);
        DeviceManager.setDeviceState(a.getKey(), true);
        assertReaches(a, m, true);
        DeviceManager.unsubscribeDevice(a.getKey());
        String dataId = bind(a);
        assertReaches(a, m, true);
        DeviceManager.unsubscribeDevice(a.getKey());
        assertReaches(a, m, false);
        SdkHarness.ok(DeviceManager::getBindDevices);
        assertReaches(a, m, true);
        SdkHarness.ok(cb -> DeviceManager.unbindDevice(a.getKey(), dataId, cb));
        assertReaches(a, m, false);
    }

    @Test
    public void remoteCommandsAnsweredOverMqtt() throws Exception {
        DeviceStandIn d = subscribed("AC:CF:23:00:02:01");
        String key = d.getKey();
        DeviceManager.sendMessage(key, "k0$1&k2$1".getBytes(), new SdkHarness.Result<>());
        expect(key + " k_type k0$1&k1$" + key + "&k2$1");
        d.setMqttFrameType(101);
        DeviceManager.sendAliveMessage(key, "0001", "00", 1, new SdkHarness.Result<>());
        expect(key + " 0801 [0]");
        d.setMqttFrameType(102);
        DeviceManager.sendMessage(key, "0001", "01", 2, new SdkHarness.Result<>());
        expect(key + " 0801 [1]");
        d.setMqttFrameType(104);
        DeviceManager.sendAliveMessage(key, "0005", "0a0b", 2, new SdkHarness.Result<>());
        expect(key + " 0805 [10, 11]");
        assertEquals(1, d.getSwitch());
        assertEquals("mqtt", d.getLastCommand().source);
    }

    @Test
    public void remoteStateMessages() throws Exception {
        List<String> notices = new CopyOnWriteArrayList<>();
        DTIDeviceStateCallback cb = new DTIDeviceStateCallback() {
            public void onDeviceOnlineNotice(DTDeviceState s) {
                notices.add("on " + s.getMac() + " " + s.isRemoteOnline());
            }

            public void onDeviceOfflineNotice(DTDeviceState s) {
                notices.add("off " + s.getMac() + " " + s.isRemoteOnline());
            }
        };
        DeviceManager.registerDeviceStateCallback(cb);
        try {
            DeviceStandIn d = subscribed("AC:CF:23:00:03:01");
            assertTrue(notices.toString(), waitFor(() -> notices.contains("on " + d.getKey() + " true"), 5000));
            d.dropMqtt();
            assertTrue(notices.toString(), waitFor(() -> notices.contains("off " + d.getKey() + " false"), 5000));
            assertFalse(DeviceManager.getDevicesState(d.getKey()).isOnline());
        } finally {
            DeviceManager.unregisterDeviceStateCallback(cb);
        }
    }

    @Test
    public void gprsFirmwareUpgrade() throws Exception {
        String imei = "860000000000101";
        DeviceStandIn g = remote(DeviceStandIn.gprs(imei, "5"));
        SdkHarness.DeviceResult bound = SdkHarness.callDevice(cb -> DeviceManager.bindGprsDevBySearch(imei, 5, "tank", cb));
        assertNotNull(bound.toString(), bound.device);
        assertTrue(waitFor(() -> remoteOn(imei), 5000));
        DeviceManager.sendMessage(imei, "0001", "01", 2, new SdkHarness.Result<>());
        expect(imei + " 0801 [1]");

        List<String> steps = new CopyOnWriteArrayList<>();
        DTIOperateCallback<DTFirmwareUpgradeResult> cb = new DTIOperateCallback<DTFirmwareUpgradeResult>() {
            public void onSuccess(DTFirmwareUpgradeResult r, int code) {
                steps.add(r.getMac() + " " + r.getType() + ":" + r.getResult());
            }

            public void onFail(Object error, int code, String msg) {
                steps.add("fail " + code);
            }
        };
        DeviceManager.gprsFirmwareUpgrade(imei, 1, cb);
        assertTrue(waitFor(() -> steps.size() == 1, 5000));
        DeviceManager.gprsFirmwareUpgrade(imei, 2, cb);
        assertTrue(steps.toString(), waitFor(() -> steps.size() == 4, 5000));
        assertEquals(Arrays.asList(imei + " 1:1", imei + " 2:3", imei + " 2:4", imei + " 2:5"), steps);
        assertEquals(2, g.getFirmwareVersion());
    }

    @Test
    public void resetStopsService() {
        assertTrue(waitFor(() -> sdkThreads("Rec"), 5000));
        DtCloudManager.reset();
        SdkHarness.pumpServices();
        assertTrue(waitFor(() -> !sdkThreads("\\w+"), 5000));
    }

    @Test
    public void errorPaths() throws Exception {
        String imei = "860000000000102";
        DeviceStandIn g = remote(DeviceStandIn.gprs(imei, "5"));
        DeviceManager.subscribeDevice(imei);
        assertTrue(waitFor(() -> remoteOn(imei), 5000));
        connectCallback();
        for (String bad : new String[]{"", "k1$" + imei + "&k2", "k0$6&k1$" + imei, "zz", "TT\u0001", "\u00ee\u00ee\u0000"}) {
            g.publishRaw(bad.getBytes(StandardCharsets.ISO_8859_1));
        }
        g.publishState(0);
        expect(imei + " k_type k0$3&k1$" + imei + "&k2$0");
        assertEquals(msgs.toString(), 1, msgs.size());
        assertTrue(remoteOn(imei));
        assertFalse(events.contains("lost"));

        g.dropMqtt();
        assertTrue(waitFor(() -> !remoteOn(imei), 5000));
        SdkHarness.Result<DTFirmwareUpgradeResult> r = SdkHarness.call(cb -> DeviceManager.gprsFirmwareUpgrade(imei, 1, cb));
        assertEquals(r.toString(), -2, r.code);
    }
}
