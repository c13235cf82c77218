package com.bradavan.dtcloud.device.link.realtek;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;
import com.tordalia.simpleconfiglib.SimpleConfig;

import java.util.List;

/**
 * Realtek 8711 provisioning through SimpleConfig: scans for the device's "@RSC" soft AP, joins it,
 * sends the home network's credentials to the device, and once the device acknowledges from the
 * home network, finds it with a UDP link. Saved networks are re-enabled by
 * ReenableAllApsWhenNetworkStateChanged. The 45 s timeout starts at enable().
 */
public class RealtekWifiLink extends LinkManipulator {

    private final String logTag = RealtekWifiLink.class.getSimpleName();

    private static RealtekWifiLink instance = null;

    private final long timeoutMillis = 45000;
    private final long joinWaitMillis = 15000;      // wait for the phone to join the soft AP

    /** SimpleConfig handler messages */
    private static final int MSG_CONFIG_ACK = 0;
    private static final int MSG_ALL_ACKED = 6;
    private static final int MSG_SOFT_AP_FOUND = 240;

    private Context context;
    private String ssid;
    private String password;
    private String cmdUser;
    private String homeBssid = "";

    private boolean running = false;
    private SimpleConfig simpleConfig = null;
    private HandlerThread configThread = null;
    private UdpDeviceLink deviceLink = null;
    private TimeoutWatcher timeoutWatcher = null;

    public static RealtekWifiLink getInstance() {
        if (instance == null) {
            synchronized (RealtekWifiLink.class) {
                if (instance == null) {
                    instance = new RealtekWifiLink();
                }
            }
        }
        return instance;
    }

    private RealtekWifiLink() {
    }

    /**
     * Only stores the parameters; deviceType is not used here.
     */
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
        if (running) {
            return;
        }
        running = true;

        // The home AP the phone is on now, handed to the device with the credentials.
        WifiInfo info = getWifiManager().getConnectionInfo();
        homeBssid = (info != null && info.getBSSID() != null) ? info.getBSSID() : "";

        configThread = new HandlerThread("RealtekWifiLink");
        configThread.start();
        simpleConfig = new SimpleConfig();
        simpleConfig.handler = new ConfigHandler(configThread.getLooper(), simpleConfig);
        // reset() opens the sockets and starts the ACK receiver; the helper it makes needs the
        // context before the scan starts.
        simpleConfig.reset();
        simpleConfig.registerWifiReceiver(context);
        simpleConfig.startConfig(1, 1);

        timeoutWatcher = new TimeoutWatcher();
        timeoutWatcher.start();
    }

    @Override
    public void disable() {
        super.disable();
        running = false;
        if (simpleConfig != null) {
            simpleConfig.stopScan();
            simpleConfig.stopConfig();
            simpleConfig = null;
        }
        if (configThread != null) {
            configThread.quit();
            configThread = null;
        }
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

    private WifiManager getWifiManager() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Joins the device's soft AP, then sends the home network's credentials to the device at the
     * soft AP's gateway address. Runs on the config thread.
     */
    private void sendConfigToSoftAp(SimpleConfig config, ScanResult softAp) {
        WifiManager wifiManager = getWifiManager();
        WifiConfigAccessor accessor = WifiConfigAccessor.create();
        String apSsid = accessor.getScanSsid(softAp);
        if (!accessor.isSupportedSsid(apSsid)) {
            Log.e(logTag, "unsupported soft AP ssid " + apSsid);
            return;
        }

        // The soft AP is open. A saved configuration of it is reused, else one is added.
        WifiConfiguration apConfig = null;
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        if (saved != null) {
            for (WifiConfiguration c : saved) {
                if (apSsid.equals(accessor.getConfigSsid(c))) {
                    apConfig = c;
                    break;
                }
            }
        }
        int networkId;
        if (apConfig != null) {
            accessor.applyCredentials(apConfig, apSsid, "");
            networkId = wifiManager.updateNetwork(apConfig);
        } else {
            apConfig = new WifiConfiguration();
            accessor.setConfigCredentials(apConfig, apSsid, "");
            networkId = wifiManager.addNetwork(apConfig);
        }
        if (networkId < 0) {
            Log.e(logTag, "cannot add soft AP " + apSsid);
            return;
        }
        // Disables the other saved networks so the phone stays on the soft AP.
        wifiManager.enableNetwork(networkId, true);

        int gateway = 0;
        long deadline = System.currentTimeMillis() + joinWaitMillis;
        while (running) {
            WifiInfo info = wifiManager.getConnectionInfo();
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (info != null && softAp.BSSID.equalsIgnoreCase(info.getBSSID()) && dhcp != null && dhcp.gateway != 0) {
                gateway = dhcp.gateway;
                break;
            }
            if (System.currentTimeMillis() > deadline) {
                Log.e(logTag, "could not join soft AP " + apSsid);
                ReenableAllApsWhenNetworkStateChanged.startBackgroundService(context);
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (!running) {
            return;
        }

        // On the soft AP now: the saved networks are re-enabled, and the phone goes back to one
        // of them once sendConfig has removed the soft AP's configuration.
        ReenableAllApsWhenNetworkStateChanged.startBackgroundService(context);
        String sentTo = config.sendConfig(ssid, password == null ? "" : password, homeBssid, null, gateway, softAp.BSSID);
        Log.d(logTag, sentTo.length() > 0 ? "config sent to " + sentTo : "send config fail");
    }

    /**
     * Takes SimpleConfig's messages on the config thread: the soft AP found by the scan, and the
     * ACKs devices send once they joined the home network.
     */
    private class ConfigHandler extends Handler {
        private final SimpleConfig config;
        private boolean softApHandled = false;

        ConfigHandler(Looper looper, SimpleConfig config) {
            super(looper);
            this.config = config;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running || config != simpleConfig) {
                return;
            }
            switch (msg.what) {
                case MSG_SOFT_AP_FOUND:
                    Log.d(logTag, "soft AP found: " + msg.obj);
                    ScanResult softAp = config.getFirstScanResult();
                    if (!softApHandled && softAp != null) {
                        softApHandled = true;
                        sendConfigToSoftAp(config, softAp);
                    }
                    break;
                case MSG_CONFIG_ACK:
                    Log.d(logTag, "config ack");
                    if (deviceLink == null) {
                        deviceLink = new UdpDeviceLink(cmdUser);
                        deviceLink.setCallback(RealtekWifiLink.this);
                        deviceLink.start();
                    }
                    break;
                case MSG_ALL_ACKED:
                    // Every device acknowledged: configuration is over, the UDP link goes on.
                    Log.d(logTag, "all devices acked");
                    config.stopConfig();
                    break;
                default:
                    break;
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
            // Polls every 3 s, so the timeout fires about 45 s after enable().
            long startTime = System.currentTimeMillis();
            long nowTime = startTime;
            try {
                while (nowTime - startTime < timeoutMillis) {
                    if (cancelled) {
                        return;
                    }
                    Thread.sleep(3 * 1000);
                    nowTime = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (cancelled) {
                return;
            }
            Log.d(logTag, "connect time out");
            if (running) {
                if (listener != null) {
                    listener.onTimeout();
                }
                disable();
            }
        }
    }
}
