package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.call;
import static com.bradavan.dtcloud.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtcloud.SdkHarness.Result;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIDeviceMessageSourceCallback;
import com.bradavan.dtcloud.util.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CloudStandIn;
import standin.DeviceStandIn;

/** sendMessage / sendAliveMessage near, over TCP 8080 of a device stand-in, and its replies. */
@RunWith(RobolectricTestRunner.class)
public class LanMessageTest {
    private static final String MAC = "A0B1C2000021";
    private CloudStandIn cloud;
    private final DeviceStandIn device = new DeviceStandIn(MAC, "12", "127.0.0.2");
    /** "mac type body source" from the source form, "mac type body" from the plain form. */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * The body is rendered through text(), so the same reply reads alike in both callbacks.
     */
    private final DTIDeviceMessageCallback plain = (mac, type, body) -> messages.add(mac + " " + type + " " + text(type, body));
    /**
     * For an object implementing the source form, the SDK calls only the four-argument method. The
     * three-argument one adds a marker that a test asserts is absent.
     */
    private final DTIDeviceMessageSourceCallback sourced = new DTIDeviceMessageSourceCallback() {
        @Override
        public void onMessageReceive(String mac, String type, byte[] body, String source) {
            messages.add(mac + " " + type + " " + text(type, body) + " " + source);
        }

        @Override
        public void onMessageReceive(String mac, String type, byte[] body) {
            messages.add("three-argument form called");
        }
    };

    /**
     * k_type bodies read as UTF-8 key-value text and any other type as hex, so a one-byte switch
     * reply of 1 prints as "01".
     */
    private static String text(String type, byte[] body) {
        return type.equals("k_type") ? new String(body, StandardCharsets.UTF_8) : ByteUtils.bytesToHex(body);
    }

    @Before
    public void setUp() throws Exception {
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
        }
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
        SdkHarness.register(cloud, "13800000021", "pw");
        device.start();
        assertTrue(SdkHarness.nearOnline(MAC));
        DeviceManager.registerDeviceMessageCallback(plain);
        DeviceManager.registerDeviceMessageCallback(sourced);
    }

    @After
    public void tearDown() {
        DeviceManager.unregisterDeviceMessageCallback(plain);
        DeviceManager.unregisterDeviceMessageCallback(sourced);
        // The TCP timeout is global and tests lower it, so it is reset here.
        DtCloudManager.setTcpTimeOut(6000);
        device.stop();
        cloud.close();
    }

    /**
     * Explicit protocol form. The form without a protocol falls back to the default send version.
     */
    private Result<Object> send(String msgType, String keyValue, int protocol) {
        return call(cb -> DeviceManager.sendMessage(MAC, msgType, keyValue, protocol, cb));
    }

    /**
     * Needs the reply through both callbacks: the plain entry and the same text plus " tcp" from
     * the source form.
     */
    private boolean got(String message) {
        return waitFor(() -> messages.contains(message) && messages.contains(message + " tcp"), 5000);
    }

    @Test
    public void sendMessageUnderProtocol1And2AndRawReachesTheDeviceAndItsRepliesTheCallbacks() {
        // Protocol 1 sends packet type 15 with user 10000. The device's reply has type 0801 and
        // carries the switch value just set.
        assertTrue(send("0001", "01", 1).success);
        assertEquals("tcp type 15 protocol 1 user 10000 msgType 0001 payload 01 text 01", device.getLastCommand().toString());
        assertEquals(1, device.getSwitch());
        assertTrue(got(MAC + " 0801 01"));

        // an empty payload queries: the reply shows the first command
        messages.clear();
        assertTrue(send("0001", "", 2).success);
        // Protocol 2 puts the logged-in uid in the user field instead of 10000.
        assertEquals("tcp type 15 protocol 2 user " + UserManager.getUid() + " msgType 0001 payload ",
                device.getLastCommand().toString());
        assertTrue(got(MAC + " 0801 01"));

        // The raw byte form sends the text as it is, and k2$0 sets the device's switch to 0. The
        // k_type reply places k0 and k1 ahead of the keys that were sent.
        assertTrue(call(cb -> DeviceManager.sendMessage(MAC, "k2$0&k3$7".getBytes(), cb)).success);
        assertEquals("k2$0&k3$7", device.getLastCommand().text);
        assertEquals(0, device.getSwitch());
        assertTrue(got(MAC + " k_type k0$1&k1$" + MAC + "&k2$0&k3$7"));
        assertFalse(messages.contains("three-argument form called"));
    }

    @Test
    public void aliveMessagesGoOverTheKeptSocketAndItsRepliesReachTheCallbacks() throws Exception {
        // The Result passed here is only a sink: its outcome is not checked, only the replies are.
        DeviceManager.sendAliveMessage(MAC, "0001", "01", 2, new Result<>());
        assertTrue(got(MAC + " 0801 01"));
        DeviceManager.sendAliveMessage(MAC, "0001", "", 1, new Result<>());
        assertTrue(waitFor(() -> device.getCommands().size() == 2, 5000));
        // Two commands reached the device, and four messages arrived, each reply once through each
        // callback.
        assertTrue(waitFor(() -> messages.size() == 4, 5000));

        // the device restarts: the kept socket is closed by it, the next message reconnects
        device.stopLan();
        device.start();
        // The reply of 00 and switch 0 show that this send reached the restarted device, so the
        // SDK connected anew after the kept socket was closed.
        DeviceManager.sendAliveMessage(MAC, "0001", "00", 2, new Result<>());
        assertTrue(got(MAC + " 0801 00"));
        assertEquals(0, device.getSwitch());
    }

    @Test
    public void defaultVersionAndTcpTimeoutTakeEffect() {
        // The default version is global and applies to the four-argument sendMessage.
        DtCloudManager.setDefaultSendMsgVersion(1);
        assertTrue(call(cb -> DeviceManager.sendMessage(MAC, "0001", "01", cb)).success);
        assertEquals(1, device.getLastCommand().protocol);
        DtCloudManager.setDefaultSendMsgVersion(2);
        assertTrue(call(cb -> DeviceManager.sendMessage(MAC, "0001", "01", cb)).success);
        assertEquals(2, device.getLastCommand().protocol);

        // The device replies 1 s late: a 300 ms timeout gives code 259, while a 3000 ms timeout
        // succeeds.
        device.setReplyDelayMs(1000);
        DtCloudManager.setTcpTimeOut(300);
        assertEquals(259, send("0001", "", 2).code);
        DtCloudManager.setTcpTimeOut(3000);
        assertTrue(send("0001", "", 2).success);
    }

    @Test
    public void errorsOfTheSendPaths() throws Exception {
        // An unknown MAC fails with -1 in both the string form and the raw form.
        Result<Object> r = call(cb -> DeviceManager.sendMessage("A0B1C2000029", "0001", "01", 2, cb));
        assertEquals("fail 设备不在线 null code -1", r.toString());
        r = call(cb -> DeviceManager.sendMessage("A0B1C2000029", "k2$1".getBytes(), cb));
        assertEquals(-1, r.code);

        // an unknown protocol sends nothing and never calls back
        int before = device.getCommands().size();
        Result<Object> none = new Result<>();
        DeviceManager.sendMessage(MAC, "0001", "01", 3, none);
        DeviceManager.sendAliveMessage(MAC, "0001", "01", 3, none);
        // The 1 s wait must run out: no callback ran and the device's command count did not grow.
        assertFalse(waitFor(() -> none.done || device.getCommands().size() > before, 1000));

        DtCloudManager.setTcpTimeOut(500);
        device.setAnswering(false);
        // A device that never answers gives 259 under a 500 ms timeout, the same code as a late
        // reply.
        assertEquals("fail 执行错误 null code 259", send("0001", "01", 2).toString());

        // a device that announces itself but has its TCP port closed
        new DeviceStandIn("A0B1C2000028", "12", "127.0.0.5").announce();
        assertTrue(SdkHarness.nearOnline("A0B1C2000028"));
        Result<Object> refused = call(cb -> DeviceManager.sendMessage("A0B1C2000028", "0001", "01", 2, cb));
        // A refused TCP connection gives 258, distinct from the 259 of a timeout.
        assertEquals("fail 执行错误 null code 258", refused.toString());
    }
}
