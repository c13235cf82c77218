/*
 * Provisions devices through EasyLink. startLink stores the credentials in EasyLinkParams and
 * creates the EasylinkP2P client; enable then starts EasyLink and a 45-second watchdog. When
 * EasyLink reports code 0, a UdpDeviceLink broadcasts the user string and routes replies into
 * onDeviceConnected, which asks the listener and disables everything once it answers true. disable
 * stops EasyLink and the UDP link, flags the watchdog and drops the client, so startLink must run
 * again before the next enable. One shared instance serves both the EasyLink and UDP callbacks.
 */
package com.bradavan.dtcloud.device.link.qk;

import android.content.Context;
import android.util.Log;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;

import io.fogcloud.sdk.easylink.api.EasylinkP2P;
import io.fogcloud.sdk.easylink.helper.EasyLinkCallBack;
import io.fogcloud.sdk.easylink.helper.EasyLinkParams;

public class QkWifiLink extends LinkManipulator {
    private final String tag = QkWifiLink.class.getSimpleName();

    private static QkWifiLink instance = null;
    private boolean running = false;
    private Context context = null;

    private String user;
    private UdpDeviceLink deviceLink = null;
    private final long timeoutMs = 45000;          // 45000ms
    private EasyLinkTimeoutThread connectTimeoutThread = null;

    /**
     * EasyLink 相关参数
     */
    private final int runSecondMs = 20000;          // EasyLink 运行时长
    private final int sleepTimeMs = 50;             // 循环发包间隔设为50ms
    private EasylinkP2P easyLink = null;
    private EasyLinkParams params;


    /**
     * Double-checked creation under the class lock; the UDP callback is bound to this shared
     * instance.
     */
    public static QkWifiLink getInstance() {
        if (instance == null) {
            synchronized (QkWifiLink.class) {
                if (instance == null) {
                    instance = new QkWifiLink();
                }
            }
        }
        return instance;
    }

    private QkWifiLink() {
    }

    /**
     * 启动配置
     */
    @Override
    public void startLink(Context context, String ssid, String password, String user, String DTIntentDevType) {
        this.context = context;
        this.user = user;

        // 注意，EasyLink在此阶段进行初始化
        params = new EasyLinkParams();
        // These params are reused by every enable until startLink runs again.
        params.ssid = ssid;
        params.password = password;
        params.runSecond = runSecondMs;
        params.sleeptime = sleepTimeMs;

        // Must run before enable; without it easyLink is null, EasyLink is skipped and only the
        // watchdog runs.
        easyLink = new EasylinkP2P(context);
    }

    @Override
    public void enable() {
        super.enable();
        // Makes a repeated enable a no-op, so one EasyLink session and one watchdog exist at a
        // time.
        if (running) {
            return;
        }
        running = true;

        // 启动 easylink
        if (easyLink != null) {
            easyLink.startEasyLink(params, new EasyLinkCallBack() {
                @Override
                public void onSuccess(int code, String message) {
                    Log.e(tag, "startEasyLink: onSuccess " + code + message);
                    // Only code 0 starts the UDP link; other codes are just logged.
                    if (code == 0) {
                        Log.e(tag, "startEasyLink: DeviceConnectBroadcast");

                        if (deviceLink == null) {
                            deviceLink = new UdpDeviceLink(user);
                            deviceLink.setCallback(instance);
                        }
                        deviceLink.start();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    Log.e(tag, "startEasyLink: onFailure " + code + message);
                }
            });
        }
        Log.e(tag, "startEasyLink: start");

        connectTimeoutThread = new EasyLinkTimeoutThread();
        connectTimeoutThread.start();
    }

    @Override
    public void disable() {
        super.disable();
        running = false;

        // 停止 easylink
        if (easyLink != null) {
            easyLink.stopEasyLink(new EasyLinkCallBack() {
                @Override
                public void onSuccess(int code, String message) {
                    Log.e(tag, "stopEasyLink: onSuccess " + code + message);
                }

                @Override
                public void onFailure(int code, String message) {
                    Log.e(tag, "stopEasyLink: onFailure " + code + message);
                }
            });
        }
        // With the client dropped, a later enable needs startLink to create a new one.
        easyLink = null;

        if (deviceLink != null) {
            deviceLink.stop();
        }
        // A stopped UdpDeviceLink cannot restart, so it is discarded and the next success builds a
        // new one.
        deviceLink = null;

        if (connectTimeoutThread != null) {
            connectTimeoutThread.stopped = true;
        }
        connectTimeoutThread = null;
    }

    @Override
    public synchronized void onDeviceConnected(DeviceInfo deviceBasicInfo) {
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

    /**
     * 设备搜索超时线程
     */
    class EasyLinkTimeoutThread extends Thread {

        public boolean stopped = false;

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            long totalTime = 0;
            try {
                while (totalTime < timeoutMs) {
                    if (stopped) {
                        return;
                    }
                    // Polled every 3 s, so with 45000 ms the loop ends after the 15th sleep, about
                    // 45 s in; an interrupt skips straight to the timeout check.
                    Thread.sleep(3000);
                    totalTime = System.currentTimeMillis() - startTime;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (stopped) {
                return;
            }

            Log.e(tag, "easylink connect time out");
            // running is rechecked under the lock, because onDeviceConnected may have disabled the
            // link meanwhile.
            synchronized (QkWifiLink.this) {
                if (running) {
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    disable();
                }
            }
        }
    }

}
