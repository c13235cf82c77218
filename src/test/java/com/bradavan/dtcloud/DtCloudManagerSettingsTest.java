package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.fails;
import static com.bradavan.dtcloud.SdkHarness.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;

import com.bradavan.dtcloud.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import standin.CloudStandIn;

/** DtCloudManager's settings: app info from meta-data or code, the formal environment, reset, logs. */
@RunWith(RobolectricTestRunner.class)
public class DtCloudManagerSettingsTest {
    private static final String PHONE = "13800000001";
    private CloudStandIn cloud;

    @Before
    public void setUp() {
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
        }
    }

    @After
    public void tearDown() {
        if (cloud != null) {
            cloud.close();
        }
    }

    @Test
    public void initReadsMetaDataThenSetAppInfoReplacesIt() throws Exception {
        Bundle meta = new Bundle();
        // The meta-data values are wrapped in single quotes. getAppId returns app9 without them,
        // so init strips the quotes.
        meta.putString("DTCLOUD_APPID", "'app9'");
        meta.putString("DTCLOUD_APPKEY", "'metakey'");
        String pkg = SdkHarness.app().getPackageName();
        // Robolectric's shadow package manager plants the meta-data on the app's own package info
        // before init reads it.
        shadowOf(SdkHarness.app().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData = meta;
        DtCloudManager.setAppInfo("", "", "");
        cloud = new CloudStandIn("metakey");
        SdkHarness.wifi(true);
        DtCloudManager.setUrlTest(cloud.getBaseUrl());
        DtCloudManager.setServiceIp("127.0.0.1");
        ok(cb -> DtCloudManager.init(SdkHarness.app(), cb));
        assertEquals("app9 metakey", DtCloudManager.getAppId() + " " + DtCloudManager.getAppKey());
        ok(cb -> UserManager.getRegisterVcode(PHONE, cb));
        assertNotNull(cloud.lastVcode(PHONE));

        DtCloudManager.setAppInfo("app1", "key2", "sign2");
        fails(cb -> UserManager.getRegisterVcode(PHONE, cb), 1, "sign error");
        try (CloudStandIn other = new CloudStandIn("key2", "sign2")) {
            DtCloudManager.setUrlTest(other.getBaseUrl());
            ok(cb -> UserManager.getRegisterVcode(PHONE, cb));
            assertNotNull(other.lastVcode(PHONE));
        }
    }

    @Test
    public void formalEnvironmentThenReset() throws Exception {
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init("http://127.0.0.1:1/index.php/");
        DtCloudManager.setTestEnvironment(false);
        DtCloudManager.setUrlFormal(cloud.getBaseUrl());
        SdkHarness.register(cloud, PHONE, "pw1");
        // Registration keeps the uid both in UserManager and in the app's preferences.
        assertEquals(UserManager.getUid(), PrefUtils.getUid(SdkHarness.app()));

        // reset turns the test environment back on and restores the built-in test URL, formal URL
        // and service host. It clears both uid copies: UserManager's to null and the stored one to
        // an empty string.
        DtCloudManager.reset();
        assertFalse(DtCloudManager.isInit());
        assertTrue(DtCloudManager.isTestEnvironment());
        assertEquals("http://testapi.cloud.example/index.php/ http://api.cloud.example/index.php/ testapi.cloud.example",
                DtCloudManager.getUrlTest() + " " + DtCloudManager.getUrlFormal() + " " + DtCloudManager.getServiceIp());
        assertNull(UserManager.getUid());
        assertEquals("", PrefUtils.getUid(SdkHarness.app()));
    }

    @Test
    public void debugAndFileLogWriteTheSdkLog() throws Exception {
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
        // Logged before debug and file logging are on, so this MAC must appear neither in the file
        // nor in logcat.
        DeviceManager.changeDeviceRemoteState("AC:CF:23:00:00:07", 1);
        DtCloudManager.setDebug(true);
        DtCloudManager.setFileLog(true);
        DeviceManager.changeDeviceRemoteState("AC:CF:23:00:00:08", 1);
        File log = new File(Environment.getExternalStorageDirectory(), "dtcloud/log/debug.log");
        String line = "DeviceState----------setRemoteState mac:AC:CF:23:00:00:08, remoteState:1";
        // The file write is waited for because it can land after the call returns. The file line
        // carries a DeviceState prefix, while the logcat message under the DeviceState tag does
        // not.
        assertTrue(SdkHarness.waitFor(() -> log.isFile() && read(log).contains(line), 5000));
        assertFalse(read(log).contains("AC:CF:23:00:00:07"));
        // get(0) being the second MAC's line also shows that the earlier change sent nothing to
        // logcat.
        assertEquals("setRemoteState mac:AC:CF:23:00:00:08, remoteState:1", ShadowLog.getLogsForTag("DeviceState").get(0).msg);
        // Both switches are global, so they are turned off again for later tests.
        DtCloudManager.setDebug(false);
        DtCloudManager.setFileLog(false);
    }

    /**
     * Any read failure, including a file that does not exist yet, returns an empty string, so the
     * waitFor condition simply stays false.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
