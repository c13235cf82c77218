/*
 * Provisions Wi-Fi through SmartLinkManipulator, then waits for the device over UDP. startLink
 * only stores its arguments, so it must come before enable, which passes them to the library along
 * with connectCallBack. Each linked module makes onConnect restart a TimeoutWatcher thread, and
 * the first one builds a UdpDeviceLink whose reports reach onDeviceConnected. Linking ends in
 * disable when the listener accepts a device, when the library times out or when the watcher's
 * limit passes. The running flag that disable clears is also read by the watcher and
 * onDeviceConnected, so later reports are dropped.
 */
package com.bradavan.dtcloud.device.link.lx;

import android.content.Context;
import android.util.Log;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;

import java.net.SocketException;
import java.net.UnknownHostException;

public class LxWifiLink extends LinkManipulator {

    private final String logTag = LxWifiLink.class.getSimpleName();

    private static LxWifiLink instance = null;

    private Context context;
    private String ssid;
    private String password;
    private String cmdUser;

    private SmartLinkManipulator smartLinkManipulator;
    private UdpDeviceLink deviceLink = null;
    private boolean running = false;
    private TimeoutWatcher timeoutWatcher = null;
    /**
     * Read by TimeoutWatcher, which polls every 3 s, so the timeout lands just over 45 s after the
     * watcher starts.
     */
    private final long timeoutMillis = 45000;

    /**
     * Lazily builds the one shared instance. The second null check inside the lock makes racing
     * callers get the same object.
     */
    public static LxWifiLink getInstance() {
        if (instance == null) {
            synchronized (LxWifiLink.class) {
                if (instance == null) {
                    instance = new LxWifiLink();
                }
            }
        }
        return instance;
    }

    protected LxWifiLink() {
    }

    @Override
    public void startLink(Context context, String ssid, String password, String cmdUser, String deviceType) {
        this.context = context;
        this.ssid = ssid;
        this.password = password;
        this.cmdUser = cmdUser;
    }

    @Override
    public void enable() {
        super.enable();
        running = true;
        smartLinkManipulator = SmartLinkManipulator.getInstence();
        try {
            // Exceptions from setConnection are only printed, and Startconnection below runs
            // either way.
            smartLinkManipulator.setConnection(ssid,password,context);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        smartLinkManipulator.Startconnection(connectCallBack);
    }

    @Override
    public void disable() {
        super.disable();
        if (smartLinkManipulator != null) {
            smartLinkManipulator.StopConnection();
        }
        running = false;
        if (deviceLink != null) {
            deviceLink.stop();
            deviceLink = null;
        }
        if (timeoutWatcher != null) {
            timeoutWatcher.cancelled = true;
            timeoutWatcher = null;
        }
    }

    @Override
    public void onDeviceConnected(DeviceInfo deviceBasicInfo) {
        // Reports that arrive after disable are dropped. If listener.onDeviceFound returns true,
        // linking shuts down; if it returns false, the link keeps waiting for other devices.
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
     * It is an instance field initializer, so it already exists when enable passes it to
     * Startconnection.
     */
    SmartLinkManipulator.ConnectCallBack connectCallBack =  new SmartLinkManipulator.ConnectCallBack() {

        @Override
        public void onConnectTimeOut() {
            // Everything is stopped before the listener is told. A watcher that is still sleeping
            // then finds its cancel flag set and does not report a second timeout.
            disable();
            if (listener != null) {
                listener.onTimeout();
            }
        }

        @Override
        public void onConnect(ModuleInfo mi) {
            Log.d(logTag, "onConnect");
            // The 45 s window starts when a module links, not at enable(); a new link restarts it.
            if (timeoutWatcher != null) {
                timeoutWatcher.cancelled = true;
            }
            timeoutWatcher = new TimeoutWatcher();
            timeoutWatcher.start();
            // Only the first onConnect after enable builds the UDP link; later ones only restart
            // the watcher.
            if (deviceLink == null) {
                deviceLink = new UdpDeviceLink(cmdUser);
                deviceLink.setCallback(LxWifiLink.this);
                deviceLink.start();
            }
        }

        @Override
        public void onConnectOk() {

        }
    };

    /**
     * Reports a timeout if linking is still running after the time limit.
     */
    class TimeoutWatcher extends Thread {

        public boolean cancelled = false;

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            long nowTime = startTime;
            try {
                // Worked case: the loop checks at 0, 3, ..., 42 s and exits after the sleep that
                // ends near 45 s, so a cancel is noticed within 3 s.
                while (nowTime - startTime < timeoutMillis) {
                    if (cancelled) {
                        return;
                    }
                    Thread.sleep(3 * 1000);
                    nowTime = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the checks below, as if
                // the limit had passed.
                e.printStackTrace();
            }
            if (cancelled) {
                return;
            }
            Log.d(logTag, "connect time out");
            // On this path the listener is notified before disable runs, which is the reverse of
            // the order in onConnectTimeOut.
            if (running) {
                if (listener != null) {
                    listener.onTimeout();
                }
                disable();
            }
        }
    }
}
