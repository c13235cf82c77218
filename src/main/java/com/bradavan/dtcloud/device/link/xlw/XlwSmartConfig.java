/*
 * Runs XlwSuite SmartConfigV5 provisioning while listening over UDP for the device, and a
 * TimeoutWatcher thread bounds the wait. startLink stores the context, SSID, password and command
 * user, and enable must come after it. enable starts the broadcast, the watcher and the UDP link
 * together. disable stops all three. The running flag that disable clears is read by
 * onDeviceConnected and by the watcher, so late reports are dropped.
 */
package com.bradavan.dtcloud.device.link.xlw;

import android.content.Context;
import android.util.Log;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;
import com.renrolor.xlwsuite.XlwSuite;

public class XlwSmartConfig extends LinkManipulator {

    private final String logTag = XlwSmartConfig.class.getSimpleName();

    /**
     * Counted from enable. With 3 s polling, the watcher reports just over 45 s later if
     * configuration is still running.
     */
    private final long timeoutMillis = 45 * 1000L;

    private static XlwSmartConfig instance = null;
    private String ssid;
    private String password;
    private String cmdUser;

    private boolean running = false;
    private Context context = null;
    private UdpDeviceLink deviceLink = null;


    private TimeoutWatcher timeoutWatcher = null;

    public static XlwSmartConfig getInstance() {
        if (instance == null) {
            synchronized (XlwSmartConfig.class) {
                if (instance == null) {
                    instance = new XlwSmartConfig();
                }
            }
        }
        return instance;
    }

    private XlwSmartConfig() {
    }

    @Override
    public void startLink(Context context, String ssid, String password, String cmdUser, String deviceType) {
        this.context = context;
        this.cmdUser = cmdUser;
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public void enable() {
        super.enable();
        // A second enable while running returns here, although super.enable() above has already
        // run.
        if (running) {
            return;
        }
        running = true;
        XlwSuite.getInstance().SmartConfigV5_Start(ssid, password, 45000);
        timeoutWatcher = new TimeoutWatcher();
        timeoutWatcher.start();
        if (deviceLink == null) {
            deviceLink = new UdpDeviceLink(cmdUser);
            deviceLink.setCallback(this);
        }
        deviceLink.start();
    }

    @Override
    public void disable() {
        super.disable();
        running = false;
        XlwSuite.getInstance().SmartConfigStop();
        if (deviceLink != null) {
            deviceLink.stop();
        }
        deviceLink = null;
        if (timeoutWatcher != null) {
            timeoutWatcher.cancelled = true;
        }
        timeoutWatcher = null;
    }

    @Override
    public void onDeviceConnected(DeviceInfo deviceBasicInfo) {
        // Reports after disable are ignored. If listener.onDeviceFound returns true, configuration
        // ends; if it returns false, the link keeps listening.
        if (running) {
            boolean connectFlag = false;
            if (listener != null) {
                connectFlag = listener.onDeviceFound(deviceBasicInfo);
            }
            if (connectFlag) {
                disable();
            }
        }
    }

    /**
     * Reports a timeout if configuration is still running after the time limit.
     */
    class TimeoutWatcher extends Thread {

        public boolean cancelled = false;

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            long nowTime = startTime;
            try {
                // Worked case: the loop polls at 0, 3, ..., 42 s and exits after the sleep that
                // ends near 45 s, so a cancel is seen within 3 s.
                while (nowTime - startTime < timeoutMillis) {
                    if (cancelled) {
                        return;
                    }
                    Thread.sleep(3 * 1000);
                    nowTime = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // An interrupt skips the rest of the wait and falls through to the checks below.
                e.printStackTrace();
            }
            // Rechecked because disable may have run during the last sleep.
            if (cancelled) {
                return;
            }
            Log.e(logTag, "easylink connect time out");
            // The listener hears of the timeout before disable stops the broadcast and the UDP
            // link.
            if (running) {
                if (listener != null) {
                    listener.onTimeout();
                }
                disable();
            }
        }
    }
}
