package com.renrolor.xlwsuite;

import static com.bradavan.dtcloud.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DeviceStandInXlw;

/** Each XlwSuite call against the device's XLW command receiver (DeviceStandInXlw). */
@RunWith(RobolectricTestRunner.class)
public class XlwSuiteTest {
    /**
     * The report line expected for the device built in setUp: MAC, address, version, cap and ext,
     * in that order.
     */
    private static final String DEVICE = "ACCF23A1B2C3 127.0.0.2 1.2.0 7 lamp";
    private final List<String> found = new CopyOnWriteArrayList<>();
    private XlwSuite xlw;
    private DeviceStandInXlw device;

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandInXlw("ACCF23A1B2C3", "1.2.0", "7", "lamp", "127.0.0.2");
        device.start();
        xlw = XlwSuite.getInstance();
        xlw.SetXlwSuiteListener(new XlwSuite.XlwSuiteListener() {
            public void onSmartFound(String mac, String ip, String ver, String cap, String ext) {
                found.add("smart " + mac + " " + ip + " " + ver + " " + cap + " " + ext);
            }

            public void onSearchFound(String mac, String ip, String ver, String cap, String ext) {
                found.add("search " + mac + " " + ip + " " + ver + " " + cap + " " + ext);
            }
        });
    }

    @After
    public void tearDown() {
        xlw.SmartConfigStop();
        XlwSmartResponse.getInstance().cancel();
        XlwUpgrade.getInstance().cancel();
        XlwDeviceSearch.getInstance().cancel();
        device.stop();
    }

    private int sent() {
        return device.getRequestCount("smartconfig");
    }

    private void quiet(long ms) {
        waitFor(() -> false, ms);
    }

    @Test
    public void deviceSearchReportsEachDeviceOncePerRun() {
        // With these properties, one run must send exactly 3 search requests and no more.
        xlw.DeviceSearchSetProperty(150, 3);
        xlw.DeviceSearch();
        assertTrue(waitFor(() -> device.getRequestCount("search") == 3, 3000));
        quiet(300);
        assertEquals(3, device.getRequestCount("search"));
        // Three requests give a single report: each device is reported once per run.
        assertEquals(List.of("search " + DEVICE), found);
        // With the listener removed, a second run adds nothing, so found keeps its one line.
        xlw.SetXlwSuiteListener(null);
        xlw.DeviceSearch();
        quiet(600);
        assertEquals(List.of("search " + DEVICE), found);
    }

    @Test
    public void deviceUpgradeSendsUrlPartsAndProgressReaches100() {
        // With the receiver's step set to 40, the last four distinct progress values read must be
        // 2, 40, 80 and 100.
        device.setUpgradeStep(40);
        List<Integer> seen = new ArrayList<>();
        xlw.DeviceUpgrade("127.0.0.2", "http://127.0.0.1:8081/fw/xlw-1.3.bin");
        assertTrue(waitFor(() -> {
            int p = xlw.DeviceUpgradeProgress();
            if (!seen.contains(p)) {
                seen.add(p);
            }
            return p == 100;
        }, 5000));
        assertEquals("127.0.0.1 8081 /fw/xlw-1.3.bin",
                device.getUpgradeHost() + " " + device.getUpgradePort() + " " + device.getUpgradeFile());
        assertEquals(List.of(2, 40, 80, 100), seen.subList(seen.size() - 4, seen.size()));
        // With no port given, 80 is sent, and the colon inside the path is not taken as a port
        // separator.
        xlw.DeviceUpgrade("127.0.0.2", "http://fw.local/a:b.bin");
        assertTrue(waitFor(() -> device.getUpgradePort() == 80, 2000));
        assertEquals("fw.local /a:b.bin", device.getUpgradeHost() + " " + device.getUpgradeFile());
    }

    @Test
    public void deviceUpgradeErrors() {
        // Error progress values: -1 for an https URL, -2 for a URL with no path, and the
        // receiver's own return value -5 passed through.
        xlw.DeviceUpgrade("127.0.0.2", "https://127.0.0.1/fw.bin");
        assertTrue(waitFor(() -> xlw.DeviceUpgradeProgress() == -1, 2000));
        xlw.DeviceUpgrade("127.0.0.2", "http://127.0.0.1:8081");
        assertTrue(waitFor(() -> xlw.DeviceUpgradeProgress() == -2, 2000));
        device.setUpgradeRet(-5);
        xlw.DeviceUpgrade("127.0.0.2", "http://127.0.0.1/fw.bin");
        assertTrue(waitFor(() -> xlw.DeviceUpgradeProgress() == -5, 2000));
        // With the receiver silent, a second upgrade still reaches it, and progress finally reads
        // -100 within 12 s.
        device.setAnswering(false);
        xlw.DeviceUpgrade("127.0.0.2", "http://127.0.0.1/old.bin");
        assertTrue(waitFor(() -> "/old.bin".equals(device.getUpgradeFile()), 2000));
        xlw.DeviceUpgrade("127.0.0.2", "http://127.0.0.1/new.bin");
        assertTrue(waitFor(() -> "/new.bin".equals(device.getUpgradeFile()), 2000));
        assertTrue(waitFor(() -> xlw.DeviceUpgradeProgress() == -100, 12000));
    }

    @Test
    public void smartConfigV5SendsCredentialsToTheDevice() {
        // An SSID with a comma, colon, space and non-ASCII letters, and a password with '@', a
        // comma and an umlaut, must arrive unchanged.
        xlw.SmartConfigV5_Start("home, 网络:1", "p@ss,wörd", 60000);
        assertTrue(waitFor(() -> device.getSsid() != null, 2000));
        assertEquals("home, 网络:1 p@ss,wörd", device.getSsid() + " " + device.getPass());
    }

    @Test
    public void smartConfigProgressRisesUntilStopOrTimeout() {
        // With a 2 s timeout, progress must be positive after 300 ms and higher 300 ms later.
        xlw.SmartConfigV5_Start("home", "pw", 2000);
        quiet(300);
        int early = xlw.SmartConfigProgress();
        quiet(300);
        assertTrue(early + " then " + xlw.SmartConfigProgress(), early > 0 && xlw.SmartConfigProgress() > early);
        // After the stop, both the progress and the request count stay frozen for 500 ms.
        xlw.SmartConfigStop();
        quiet(100);
        int stopped = xlw.SmartConfigProgress();
        int count = sent();
        quiet(500);
        assertEquals(stopped + " " + count, xlw.SmartConfigProgress() + " " + sent());
        // With a 500 ms timeout, progress reaches 100 and no further requests follow.
        xlw.SmartConfigV5_Start("home", "pw", 500);
        assertTrue(waitFor(() -> xlw.SmartConfigProgress() == 100, 2000));
        int last = sent();
        quiet(500);
        assertEquals(last, sent());
    }

    @Test
    public void smartConfigV3ReportsTheDeviceOnline() {
        // V3 reports the device once through onSmartFound; 700 ms more must bring no second
        // report.
        xlw.SmartConfigV3_Start("home", "pw", 60000);
        assertTrue(waitFor(() -> !found.isEmpty(), 3000));
        assertEquals("home pw", device.getSsid() + " " + device.getPass());
        quiet(700);
        assertEquals(List.of("smart " + DEVICE), found);
    }

    @Test
    public void smartConfigOnlineListenStopsSendingAndHearsTheDevice() {
        xlw.SmartConfigV5_Start("home", "pw", 60000);
        assertTrue(waitFor(() -> device.getSsid() != null, 2000));
        // SmartConfigOnlineListen returns the port it listens on; once the device is heard,
        // sending stops.
        assertEquals(25010, xlw.SmartConfigOnlineListen(25010));
        assertTrue(waitFor(() -> !found.isEmpty(), 3000));
        assertEquals(List.of("smart " + DEVICE), found);
        int count = sent();
        quiet(500);
        assertEquals(count, sent());
    }

    @Test
    public void smartConfigErrors() throws Exception {
        // The receiver answers -3, which becomes the progress value, and no more requests are
        // sent.
        device.setSmartRet(-3);
        xlw.SmartConfigV5_Start("home", "pw", 60000);
        assertTrue(waitFor(() -> xlw.SmartConfigProgress() == -3, 2000));
        int count = sent();
        quiet(500);
        assertEquals(count, sent());
        // With port 25010 held by the test, a V3 start sends nothing, and no credentials reach the
        // receiver.
        try (DatagramSocket taken = new DatagramSocket(25010)) {
            xlw.SmartConfigV3_Start("home", "pw", 60000);
            quiet(500);
        }
        assertEquals(count, sent());
        assertEquals(null, device.getSsid());
    }
}
