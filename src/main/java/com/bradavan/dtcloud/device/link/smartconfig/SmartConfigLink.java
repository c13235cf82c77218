/*
 * Provisions devices by broadcasting the Wi-Fi credentials over UDP. startLink stores them and
 * creates a UdpBroadcaster. enable then sends password and SSID, polls for a device
 * acknowledgement, starts a UdpDeviceLink carrying the user string and arms a 45-second watchdog.
 * A device reply reaches onDeviceConnected, which disables everything once the listener answers
 * true; otherwise the watchdog reports a timeout and disables. The checking flag, shared with the
 * poll thread, ends polling on acknowledgement or disable.
 */
package com.bradavan.dtcloud.device.link.smartconfig;

import android.content.Context;
import android.util.Log;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;
import com.bradavan.dtcloud.udp.UdpBroadcaster;

public class SmartConfigLink extends LinkManipulator {
    private static final String tag = SmartConfigLink.class.getSimpleName();

    private static SmartConfigLink instance = null;
    private Context context;
    private boolean running = false;
    private String ssid;
    private String password;
    private String user;
    private final long timeoutMs = 45000;          // 45000ms
    private UdpBroadcaster smartConfig = null;
    private SmartConfigTimeoutThread connectTimeoutThread;
    private ConfigCheckThread checkThread;
    UdpDeviceLink deviceLink = null;

    /**
     * Volatile because the poll thread reads it while enable, disable and the thread itself write
     * it.
     */
    private volatile boolean checking = true;

    private SmartConfigLink() {
    }

    public static SmartConfigLink getInstance() {
        if (instance == null) {
            synchronized (SmartConfigLink.class) {
                instance = new SmartConfigLink();
            }
        }
        return instance;
    }

    @Override
    public void onDeviceConnected(DeviceInfo deviceBasicInfo) {
        if (running) {
            boolean connected = false;
            if (listener != null) {
                connected = listener.onDeviceFound(deviceBasicInfo);
            }
            if (connected) {
                disable();
            }
        }
    }

    @Override
    public void startLink(Context context, String ssid, String password, String user, String deviceType) {
        this.context = context;
        this.ssid = ssid;
        this.password = password;
        this.user = user;

        smartConfig = new UdpBroadcaster();
    }

    @Override
    public void enable() {
        super.enable();
        running = true;
        // Reset before the poll thread starts, so an earlier disable does not end the new poll at
        // once.
        checking = true;

        // startLink must have run first, or smartConfig is null and this throws. Both strings use
        // the platform default charset.
        smartConfig.setPayload(password.getBytes(), ssid.getBytes());
        // The poll thread starts only if the broadcaster reports that it began running.
        if (smartConfig.setRunning(true)) {
            checkThread = new ConfigCheckThread();
            checkThread.start();
        }

        if (deviceLink == null) {
            deviceLink = new UdpDeviceLink(user);
            deviceLink.setCallback(instance);
        }
        deviceLink.start();

        connectTimeoutThread = new SmartConfigTimeoutThread();
        connectTimeoutThread.start();
    }

    @Override
    public void disable() {
        super.disable();
        // Clearing checking ends the poll loop within one 40 ms pass.
        checking = false;
        running = false;

        if (smartConfig != null) {
            smartConfig.setRunning(false);
            smartConfig.close();
        }

        if (deviceLink != null) {
            deviceLink.stop();
        }
        // Discarded because a stopped UdpDeviceLink cannot restart; the next enable creates a new
        // one.
        deviceLink = null;

        if (connectTimeoutThread != null) {
            connectTimeoutThread.stopped = true;
        }
        connectTimeoutThread = null;
    }


    /**
     * 注意：
     * 目前是简单的循环检查，间隔40ms
     */
    class ConfigCheckThread extends Thread {
        @Override
        public void run() {
            while (checking) {
                try {
                    // An acknowledgement stops only the credential broadcast; the UDP link and
                    // watchdog run on until a device is found or time runs out.
                    if (smartConfig.waitForAck()) {
                        smartConfig.setRunning(false);
                        checking = false;
                    }
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 设备搜索超时线程
     */
    class SmartConfigTimeoutThread extends Thread {
        public volatile boolean stopped = false;

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            long totalTime = 0;
            try {
                while (totalTime < timeoutMs) {
                    if (stopped) {
                        return;
                    }
                    // Polled every 3 s: with 45000 ms the loop exits after the 15th sleep, near 45
                    // s; an interrupt falls through to the timeout report.
                    Thread.sleep(3000);
                    totalTime = System.currentTimeMillis() - startTime;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (stopped) {
                return;
            }
            Log.d(tag, "connect time out");
            // running is false if a found device already disabled the link, so no timeout is
            // reported then.
            if (running) {
                if (listener != null) {
                    listener.onTimeout();
                }
                disable();
            }
        }
    }
}
