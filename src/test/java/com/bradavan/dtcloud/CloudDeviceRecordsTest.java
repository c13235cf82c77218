package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.callDevice;
import static com.bradavan.dtcloud.SdkHarness.fails;
import static com.bradavan.dtcloud.SdkHarness.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.result.AppVersionResult;
import com.bradavan.dtcloud.result.BaseResult;
import com.bradavan.dtcloud.result.DeviceTimersResult;
import com.bradavan.dtcloud.result.DeviceUsersResult;
import com.bradavan.dtcloud.result.SaveTimerResult;
import com.bradavan.dtcloud.result.UserDevicesResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CloudStandIn;

/** The cloud's device records (binds, shares, users, names, timers, push, version, GPRS), through DeviceManager. */
@RunWith(RobolectricTestRunner.class)
public class CloudDeviceRecordsTest {
    /**
     * Two MAC-style identifiers for Wi-Fi devices and an IMEI for the GPRS device. The tank
     * assertion shows that the IMEI comes back in the same mac field as a MAC does.
     */
    private static final String LAMP = "AC:CF:23:00:00:01";
    private static final String FAN = "AC:CF:23:00:00:02";
    private static final String IMEI = "860000000000001";
    /**
     * Both fields are rebuilt in setUp for each test. The uid is the owner's, and it is compared
     * in the share admin rows and the push-token record.
     */
    private CloudStandIn cloud;
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Reset first so the previous test's init, base URL and login do not carry over. The reset
        // is skipped when nothing has been initialised yet.
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
        }
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
        uid = SdkHarness.register(cloud, "13800000001", "pw1").getData().getUid();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /**
     * Binds through the search path with type 3. It fails the test with the result's text when no
     * device comes back. Callers use the returned device's data id for rename and share, and its
     * device id for the user calls.
     */
    private static DTConnectedDevice bindBySearch(String mac, String name) {
        SdkHarness.DeviceResult r = callDevice(cb -> DeviceManager.bindDeviceBySearch(mac, 3, name, cb));
        assertTrue(r.toString(), r.device != null);
        return r.device;
    }

    private static String devices() {
        UserDevicesResult list = ok(DeviceManager::getBindDevices);
        StringBuilder sb = new StringBuilder();
        for (UserDevicesResult.DataBean d : list.getData()) {
            sb.append(d.getMac()).append(' ').append(d.getName()).append(' ').append(d.getStatus()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void bindListRenameAndUnbind() {
        BaseResult none = ok(DeviceManager::getBindDevices);
        assertEquals(CloudStandIn.ERR_NO_DEVICES, none.getErrcode());

        DTConnectedDevice lamp = bindBySearch(LAMP, "lamp");
        // Binding the same MAC a second time returns the same data id, and the list checked later
        // holds only one lamp entry, so a repeat bind makes no second record.
        assertEquals(lamp.getDataId(), bindBySearch(LAMP, "lamp").getDataId());
        // Match-network binding takes the type as a string plus the module IP, and the returned
        // device echoes back that IP and the MAC.
        SdkHarness.DeviceResult fan = callDevice(
                cb -> DeviceManager.bindDeviceByMatchingNetwork(FAN, "3", "127.0.0.1", "fan", cb));
        assertEquals("127.0.0.1 " + FAN, fan.device.getModuleIp() + " " + fan.device.getMac());
        // GPRS binding keys the device by IMEI, which comes back as the mac with type 5.
        SdkHarness.DeviceResult tank = callDevice(cb -> DeviceManager.bindGprsDevBySearch(IMEI, 5, "tank", cb));
        assertEquals(IMEI + " 5", tank.device.getMac() + " " + tank.device.getType());

        cloud.setDeviceStatus(LAMP, 1);
        cloud.setDeviceStatus(FAN, 1);
        assertEquals(LAMP + " lamp 1;" + FAN + " fan 1;" + IMEI + " tank 0;", devices());
        assertTrue(DeviceManager.getDevicesState(FAN).isRemoteOnline());
        assertFalse(DeviceManager.getDevicesState(IMEI).isOnline());

        // Rename goes by data id alone, while unbind needs both the MAC and the data id.
        // Afterwards the list drops the fan and shows the new lamp name. The fan's local remote
        // state turns off, while the lamp's stays on.
        ok(cb -> DeviceManager.renameDevice(lamp.getDataId(), "desk lamp", cb));
        ok(cb -> DeviceManager.unbindDevice(FAN, fan.device.getDataId(), cb));
        assertEquals(LAMP + " desk lamp 1;" + IMEI + " tank 0;", devices());
        assertFalse(DeviceManager.getDevicesState(FAN).isRemoteOnline());
        assertTrue(DeviceManager.getDevicesState(LAMP).isRemoteOnline());
    }

    @Test
    public void shareAndDeviceUsers() {
        // The first account logs in again after the second account registers. The bind and share
        // below are then made as the owner whose uid is checked as admin.
        String friend = SdkHarness.register(cloud, "13800000002", "pw2").getData().getUid();
        ok(cb -> UserManager.loginUser("13800000001", "pw1", cb));
        DTConnectedDevice lamp = bindBySearch(LAMP, "lamp");

        // Sharing to an unregistered number fails with code 1 and a message naming that number.
        // Sharing to the friend succeeds and returns the whole user list, owner plus friend, hence
        // size 2.
        fails(cb -> DeviceManager.shareDevice(lamp.getDataId(), "13800000009", cb), 1, "user 13800000009 not registered");
        DeviceUsersResult shared = ok(cb -> DeviceManager.shareDevice(lamp.getDataId(), "13800000002", cb));
        assertEquals(2, shared.getData().size());
        // User calls take the device id, not the data id used by share. The rows come back with
        // the owner first (is_admin 1) and the shared user second (is_admin 0).
        DeviceUsersResult users = ok(cb -> DeviceManager.getDeviceUsers(lamp.getDeviceId(), cb));
        assertEquals(uid + " 1", users.getData().get(0).getUid() + " " + users.getData().get(0).getIs_admin());
        assertEquals(friend + " 0", users.getData().get(1).getUid() + " " + users.getData().get(1).getIs_admin());

        // Removing the friend by uid leaves only the owner's row.
        ok(cb -> DeviceManager.deleteDeviceUsers(lamp.getDeviceId(), friend, cb));
        users = ok(cb -> DeviceManager.getDeviceUsers(lamp.getDeviceId(), cb));
        assertEquals(1, users.getData().size());
    }

    @Test
    public void timers() {
        bindBySearch(LAMP, "lamp");
        // An id of "0" creates a timer, and the id the cloud returns is then used to edit it.
        SaveTimerResult made = ok(cb -> DeviceManager.saveTimer("0", "3", LAMP, "08:00", "1", "09:00", "0", "1,2,3", cb));
        String id = made.getData().getId();
        // The edit passes null close time and close switch. The read-back below still shows 09:00
        // and 0 from the first save, so null fields leave the stored values unchanged, while the
        // open time and days are replaced.
        SaveTimerResult edited = ok(cb -> DeviceManager.saveTimer(id, "3", LAMP, "07:30", "1", null, null, "1,2,3,4,5", cb));
        assertEquals(id, edited.getData().getId());

        // LAMP has a single timer here, so get(0) is that timer. A newly saved timer reads back
        // with switch state 1.
        DeviceTimersResult.DataBean t = ((DeviceTimersResult) ok(cb -> DeviceManager.getDeviceTimers(LAMP, cb))).getData().get(0);
        assertEquals("07:30 1 09:00 0 1,2,3,4,5 1", t.getOpenTime() + " " + t.getOpenSwitch() + " " + t.getCloseTime()
                + " " + t.getCloseSwitch() + " " + t.getDays() + " " + t.getSwitchState());
        // setTimerSwitch with "0" turns the timer off but keeps it in the list.
        ok(cb -> DeviceManager.setTimerSwitch(id, "0", cb));
        t = ((DeviceTimersResult) ok(cb -> DeviceManager.getDeviceTimers(LAMP, cb))).getData().get(0);
        assertEquals("0", t.getSwitchState());

        // After delete, the timer list comes back empty rather than as an error.
        ok(cb -> DeviceManager.deleteTimer(id, cb));
        assertEquals(0, ((DeviceTimersResult) ok(cb -> DeviceManager.getDeviceTimers(LAMP, cb))).getData().size());
    }

    @Test
    public void pushTokenAppVersionAndGprsCommand() {
        ok(cb -> DeviceManager.uploadJpushToken("reg-id-1", cb));
        assertEquals("reg-id-1", cloud.pushTokenOf(uid));

        cloud.setLatestAppVersion(7, "http://127.0.0.1/app-7.apk", "market://details?id=app", "fixes");
        AppVersionResult version = ok(DeviceManager::checkAppVersion);
        assertEquals(1, version.getData().getUpdate());
        assertEquals("http://127.0.0.1/app-7.apk", version.getData().getUrl_direct());

        callDevice(cb -> DeviceManager.bindGprsDevBySearch(IMEI, 5, "tank", cb));
        // While the IMEI's status is 0 in the SDK, the send fails with code -1. The listener is
        // only set after this call, so it records nothing from it.
        fails(cb -> DeviceManager.sendGprsHttpMessage(IMEI, "onOff", "{\"status\":\"1\"}", cb), -1, "设备不在线");
        List<String> heard = new CopyOnWriteArrayList<>();
        // The listener may be called off the test thread, hence the copy-on-write list.
        cloud.setGprsCommandListener((imei, cmd, msg) -> heard.add(imei + " " + cmd + " " + msg));
        cloud.setDeviceStatus(IMEI, 1);
        // The result is ignored. The fetch carries the new status 1 into the SDK, and the
        // successful send below relies on that.
        devices();
        ok(cb -> DeviceManager.sendGprsHttpMessage(IMEI, "onOff", "{\"status\":\"1\"}", cb));
        assertEquals("[" + IMEI + " onOff {\"status\":\"1\"}]", heard.toString());
    }
}
