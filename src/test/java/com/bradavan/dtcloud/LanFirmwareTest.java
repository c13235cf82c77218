/*
 * Drives DeviceManager.firmwareUpgrade against a DeviceStandIn on the local network. Each test
 * resets the SDK, registers a user on a CloudStandIn, starts the device, waits until the SDK sees
 * it near-online and registers a firmware callback that records pushed results. The upgrade helper
 * collects every answer of one call and waits for a given count. Tests then compare the direct
 * answers, the pushed results, and the packet or message type the device last received under
 * protocol 1 or 2. Type 1 is the check and type 2 the download.
 */
package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.call;
import static com.bradavan.dtcloud.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CloudStandIn;
import standin.DeviceStandIn;

/** firmwareUpgrade check and download near, under protocol 1 and 2, and the firmware callbacks. */
@RunWith(RobolectricTestRunner.class)
public class LanFirmwareTest {
    private static final String MAC = "A0B1C2000031";
    private CloudStandIn cloud;
    /**
     * Type 12 device on a loopback address other than the one the CloudStandIn uses.
     */
    private final DeviceStandIn device = new DeviceStandIn(MAC, "12", "127.0.0.2");
    private final List<String> pushed = new CopyOnWriteArrayList<>();
    /**
     * Pushed results arrive on SDK threads, hence the copy-on-write list.
     */
    private final DTIFirmwareUpgradeCallback firmware = r -> pushed.add(r.getMac() + " " + r.getType() + " " + r.getResult());

    @Before
    public void setUp() throws Exception {
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
        }
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
        SdkHarness.register(cloud, "13800000031", "pw");
        device.start();
        // Upgrades need the device near, so setUp waits for that before any test runs.
        assertTrue(SdkHarness.nearOnline(MAC));
        DeviceManager.registerFirmwareUpgradeCallback(firmware);
    }

    @After
    public void tearDown() {
        // The registration lives in the global DeviceManager, so it is removed to keep this
        // instance's callback out of later tests.
        DeviceManager.unregisterFirmwareUpgradeCallback(firmware);
        device.stop();
        cloud.close();
    }

    /** Every answer of one firmwareUpgrade call as "type result" (or "fail code"), until it ends or 5 s pass. */
    private List<String> upgrade(int type, int protocol, int answers) {
        return upgrade(type, protocol, answers, 5000);
    }

    private List<String> upgrade(int type, int protocol, int answers, long millis) {
        List<String> got = new CopyOnWriteArrayList<>();
        DeviceManager.firmwareUpgrade(MAC, type, protocol, new DTIOperateCallback<DTFirmwareUpgradeResult>() {
            @Override
            public void onSuccess(DTFirmwareUpgradeResult r, int code) {
                got.add(r.getMac() + " " + r.getType() + " " + r.getResult());
            }

            @Override
            public void onFail(Object error, int code, String msg) {
                got.add("fail " + code + " " + error);
            }
        });
        // The waitFor result is ignored. A caller that asks for more answers than arrive gets the
        // shorter list, and the assertion on that list shows the gap.
        waitFor(() -> got.size() >= answers, millis);
        return got;
    }

    /** A request that timed out takes no result of the next one. */
    @Test
    public void aTimedOutCheckTakesNoLaterResult() {
        // With the device silent, the check fails with -1 inside the 10 s wait. After answering
        // resumes, a new check gets its own result, while the first list keeps its single entry,
        // so a late reply never reaches the timed-out callback.
        device.setAnswering(false);
        List<String> first = upgrade(1, 2, 1, 10000);
        assertEquals("[fail -1 设备请求超时]", first.toString());
        device.setAnswering(true);
        assertEquals("[" + MAC + " 1 1]", upgrade(1, 2, 1).toString());
        assertEquals("[fail -1 设备请求超时]", first.toString());
    }

    @Test
    public void checkAndDownloadUnderProtocol1() {
        assertEquals("[" + MAC + " 1 1]", upgrade(1, 1, 1).toString());
        // Protocol 1 sends packet type 11 for a check and 13 for a download, with the fixed user
        // 10000 instead of the uid.
        assertEquals(11, device.getLastCommand().packetType);
        assertEquals("10000", device.getLastUser());
        // started, then done: the done result is the device's type 12 notice on UDP 8091
        assertEquals("[" + MAC + " 2 3, " + MAC + " 2 5]", upgrade(2, 1, 2).toString());
        // Under protocol 1, only the final result 5 reaches the registered callback; the started
        // answer 3 does not. The check that follows then reports 2 instead of 1.
        assertEquals(13, device.getLastCommand().packetType);
        assertEquals("[" + MAC + " 2 5]", pushed.toString());
        assertEquals("[" + MAC + " 1 2]", upgrade(1, 1, 1).toString());
    }

    @Test
    public void checkAndDownloadUnderProtocol2() {
        device.setFirmware(true, false);
        assertEquals("[" + MAC + " 1 1]", upgrade(1, 2, 1).toString());
        // Protocol 2 uses message type 0x7001 for a check and 0x7002 for a download, carrying the
        // logged-in uid as the user.
        assertEquals(0x7001, device.getLastCommand().msgType);
        assertEquals(UserManager.getUid(), device.getLastUser());
        assertEquals("[" + MAC + " 2 3, " + MAC + " 2 6]", upgrade(2, 2, 2).toString());
        assertEquals(0x7002, device.getLastCommand().msgType);
        // Under protocol 2 every answer, the check included, is also pushed to the registered
        // callback.
        assertEquals("[" + MAC + " 1 1, " + MAC + " 2 3, " + MAC + " 2 6]", pushed.toString());
        // the failed download left the new version waiting
        assertEquals("[" + MAC + " 1 1]", upgrade(1, 2, 1).toString());
    }

    @Test
    public void upgradeNeedsTheDeviceNear() {
        DeviceManager.changeDeviceRemoteState("A0B1C2000039", 1);
        SdkHarness.Result<DTFirmwareUpgradeResult> r =
                call(cb -> DeviceManager.firmwareUpgrade("A0B1C2000039", 1, 2, cb));
        assertEquals("fail 设备近场不在线 null code -2", r.toString());
    }
}
