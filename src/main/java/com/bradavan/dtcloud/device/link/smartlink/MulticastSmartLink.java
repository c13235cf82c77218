/*
 * startLink stores the context, SSID, password and command user. enable hands these to the
 * MulticastSmartLinker singleton, with this class as its OnSmartLinkListener. onLinked builds a
 * single UdpDeviceLink, whose device reports reach onDeviceConnected, and the listener's answer
 * decides whether disable runs. disable detaches and stops the linker, the UDP link and the
 * watcher. The running flag it clears is also read by the watcher and onDeviceConnected, so late
 * reports are dropped.
 */
package com.bradavan.dtcloud.device.link.smartlink;

import android.content.Context;
import android.util.Log;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Provisions Wi-Fi with MulticastSmartLinker, then listens over UDP for the device. Timeouts come
 * from the linker's onTimeOut, from a linker that fails to start, or from a 45 s watcher started on
 * link.
 */
public class MulticastSmartLink extends LinkManipulator implements OnSmartLinkListener {

    private final String logTag = MulticastSmartLink.class.getSimpleName();

    private static MulticastSmartLink instance = null;

    private Context context;
    private String ssid;
    private String password;
    private String cmdUser;

    private MulticastSmartLinker linker;
    private UdpDeviceLink deviceLink = null;
    private boolean running = false;
    private TimeoutWatcher timeoutWatcher = null;
    /**
     * TimeoutWatcher polls every 3 s, so this limit trips just over 45 s after onLinked starts the
     * watcher.
     */
    private final long timeoutMillis = 45000;

    private MulticastSmartLink() {
    }

    /**
     * Lazily builds the one shared instance. The check under the lock makes racing callers get the
     * same object.
     */
    public static MulticastSmartLink getInstance() {
        if (instance == null) {
            synchronized (MulticastSmartLink.class) {
                if (instance == null) {
                    instance = new MulticastSmartLink();
                }
            }
        }
        return instance;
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
        linker = MulticastSmartLinker.getInstance();
        linker.setOnSmartLinkListener(this);
        try {
            // Every catch branch calls onTimeOut, so when start throws, enable returns with
            // running already false and the listener told.
            linker.start(context, password, ssid);
        } catch (SocketException e) {
            e.printStackTrace();
            onTimeOut();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            onTimeOut();
        } catch (Exception e) {
            e.printStackTrace();
            onTimeOut();
        }
    }

    @Override
    public void disable() {
        super.disable();
        if (linker != null) {
            linker.setOnSmartLinkListener(null);
            linker.stop();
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
    public void onLinked(SmartLinkedModule smartLinkedModule) {
        Log.d(logTag, "onConnect");
        // The 45 s window starts at link time. A second onLinked restarts it.
        if (timeoutWatcher != null) {
            timeoutWatcher.cancelled = true;
        }
        timeoutWatcher = new TimeoutWatcher();
        timeoutWatcher.start();
        // Only the first onLinked after enable builds the UDP link; later calls only restart the
        // watcher.
        if (deviceLink == null) {
            deviceLink = new UdpDeviceLink(cmdUser);
            deviceLink.setCallback(this);
            deviceLink.start();
        }
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onTimeOut() {
        // disable runs before the listener is told. A watcher that is still waiting then sees its
        // cancel flag and does not report a second timeout.
        disable();
        if (listener != null) {
            listener.onTimeout();
        }
    }

    @Override
    public void onDeviceConnected(DeviceInfo deviceBasicInfo) {
        // Reports after disable are dropped. If listener.onDeviceFound returns true, linking ends;
        // if it returns false, the link keeps waiting for other devices.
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
            // Rechecked because disable may have set the flag during the final sleep.
            if (cancelled) {
                return;
            }
            Log.d(logTag, "connect time out");
            // Unlike onTimeOut, this path notifies the listener first and disables afterwards.
            if (running) {
                if (listener != null) {
                    listener.onTimeout();
                }
                disable();
            }
        }
    }
}
