/*
 * Static hub that ties Wi-Fi and network changes to two local services, a DeviceScanner and a
 * BroadcastServer, and fans device messages and MQTT connection events out to registered
 * callbacks. init() must run first: it stores the context, creates the callback list, registers
 * networkObserver with NetworkMonitor, then starts both services if Wi-Fi is up. The observer
 * starts or stops the services as Wi-Fi connects or drops, and asks DeviceStateManager to refresh
 * or clear device states as the network comes and goes. setConnectingDevice keeps the scanner
 * stopped while a device is being connected. dispatchMessage hands messages to the callbacks
 * through MainThreadRunner.
 */
package com.bradavan.dtcloud.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.net.NetworkMonitor;
import com.bradavan.dtcloud.net.NetworkStateObserver;
import com.bradavan.dtcloud.device.scan.DeviceScanner;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIDeviceMessageSourceCallback;
import com.bradavan.dtcloud.push.DTIMqttConnectCallback;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.MainThreadRunner;
import com.bradavan.dtcloud.util.NetworkUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceCallbackManager {

    /**
     * Stays null until init(), so addMessageCallback, removeMessageCallback with a non-null
     * argument, and dispatchMessage need init() to have run. A copy-on-write list lets
     * dispatchMessage iterate while callbacks are added or removed from other threads.
     */
    private static CopyOnWriteArrayList<DTIDeviceMessageCallback> messageCallbacks = null;
    /**
     * Holds a single MQTT connection callback; setting a new one replaces the old.
     */
    private static DTIMqttConnectCallback mqttConnectCallback;
    private static boolean initialized = false;
    private static Context appContext = null;
    private static BroadcastServer broadcastServer = null;
    private static DeviceScanner deviceServer = null;
    /**
     * True while a device connection is in progress; while true, a Wi-Fi reconnect does not
     * restart the scanner.
     */
    private static boolean connectingDevice = false;

    private static NetworkStateObserver networkObserver = new NetworkStateObserver() {
        @Override
        public void onNetworkStateReceive(Context context, Intent intent) {
            String action = intent.getAction();
            StringBuffer sbLog = new StringBuffer();
            sbLog.append("------action : " + action);

            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                // 热点的连接状态发生变化
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // For a Wi-Fi state change, the services follow the Wi-Fi connection first, and
                // then device states follow overall network reachability.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        sbLog.append("------TYPE_WIFI Connected");
                        // the scanner stays stopped while a device is being connected
                        if (!connectingDevice) {
                            startDeviceServer();
                        }
                        startBroadcastServer();
                    } else {
                        sbLog.append("------TYPE_WIFI Disconnected");
                        stopDeviceServer();
                        stopBroadcastServer();
                        // With Wi-Fi gone, both local services are stopped and discarded and
                        // DeviceStateManager is asked to mark devices offline.
                        DeviceStateManager.getInstance().markAllOffline();
                    }
                }

                // Checked separately from the Wi-Fi branch, so a Wi-Fi drop while NetworkUtil
                // still reports a connection leads to a refresh rather than turning remote states
                // off.
                if (NetworkUtil.isNetworkConnected(appContext)) {
                    sbLog.append("------Network Connected");
                    DeviceStateManager.getInstance().refreshDeviceStates();
                } else {
                    sbLog.append("------Network Disconnected");
                    DeviceStateManager.getInstance().turnAllRemoteOff();
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (NetworkUtil.isNetworkConnected(appContext)) {
                    sbLog.append("------Network Connected");
                    // A refresh is requested only when DeviceStateManager reports all devices off,
                    // so a connectivity change while devices are already online does not trigger
                    // another refresh.
                    boolean isAllRemoteStateOff = DeviceStateManager.getInstance().allDevicesOff();
                    if (isAllRemoteStateOff) {

                        DeviceStateManager.getInstance().refreshDeviceStates();
                    }
                } else {
                    sbLog.append("------Network Disconnected");
                    DeviceStateManager.getInstance().turnAllRemoteOff();
                }
            } else {
                // Any action not matched above is handled the same way as CONNECTIVITY_ACTION.
                if (NetworkUtil.isNetworkConnected(appContext)) {
                    sbLog.append("------Network Connected");
                    boolean isAllRemoteStateOff = DeviceStateManager.getInstance().allDevicesOff();
                    if (isAllRemoteStateOff) {

                        DeviceStateManager.getInstance().refreshDeviceStates();
                    }
                } else {
                    sbLog.append("------Network Disconnected");
                    DeviceStateManager.getInstance().turnAllRemoteOff();
                }
            }
            AppLog.log("onNetworkStateReceive", sbLog.toString());
        }
    };

    public static synchronized void init(Context context) {
        // Repeated calls return here, so the observer is registered and the list created only
        // once; synchronized makes the check-and-set atomic across threads.
        if (initialized) {
            return;
        }

        initialized = true;
        DeviceCallbackManager.appContext = context;
        messageCallbacks = new CopyOnWriteArrayList<DTIDeviceMessageCallback>();
        // Both start calls check Wi-Fi themselves and do nothing without it.
        NetworkMonitor.getInstance(context).register(networkObserver);

        startDeviceServer();
        startBroadcastServer();
    }

    public static boolean isConnectingDevice() {
        return connectingDevice;
    }

    public static void setConnectingDevice(boolean isConnectingDevice) {
        DeviceCallbackManager.connectingDevice = isConnectingDevice;
        // Setting true stops and discards the scanner; setting false builds a new one if Wi-Fi is
        // connected.
        if (isConnectingDevice) {
            stopDeviceServer();
        } else {
            startDeviceServer();
        }
    }

    public static void startBroadcastServer() {
        // Does nothing without Wi-Fi or when a server already exists, so repeated calls start at
        // most one server.
        if (NetworkUtil.isWifiConnected(appContext)) {
            if (broadcastServer == null) {
                AppLog.log("DeviceNoticeBroadcastServer", "startBroadcastServer");
                broadcastServer = new BroadcastServer();
                broadcastServer.start();
            }
        }
    }

    private static void stopBroadcastServer() {
        if (null != broadcastServer) {
            broadcastServer.stop();
            AppLog.log("DeviceNoticeBroadcastServer", "stopBroadcastServer");
        }
        // Cleared even when nothing was running, so the next start builds a fresh instance.
        broadcastServer = null;
    }

    public static void startDeviceServer() {
        if (NetworkUtil.isWifiConnected(appContext)) {
            // A new DeviceScanner is created on each start because stopDeviceServer discards the
            // old one.
            if (deviceServer == null) {
                deviceServer = new DeviceScanner();
                deviceServer.startScan();
            }
        }
    }

    public static void stopDeviceServer() {
        if (null != deviceServer) {
            deviceServer.stopScan();
        }
        deviceServer = null;
    }

    public static void addMessageCallback(DTIDeviceMessageCallback callback) {
        // Duplicates are skipped, so a callback receives each dispatched message at most once.
        if (messageCallbacks.contains(callback)) {
            return;
        }

        messageCallbacks.add(callback);
    }

    public static void removeMessageCallback(DTIDeviceMessageCallback callback) {
        if (callback == null) {
            return;
        }

        messageCallbacks.remove(callback);

    }

    /**
     * Logs on the calling thread, then posts delivery through MainThreadRunner instead of calling
     * the callbacks on the caller's thread.
     */
    public static void dispatchMessage(final String mac, final String msgType, final byte[] msgBody, final String msgSource) {
        AppLog.log("onMessageReceive", "receive msgType: " + msgType);
        try {
            MainThreadRunner.post(new Runnable() {

                @Override
                public void run() {
                    System.out.println("onMessageReceive msgType = " + msgType);
                    for (DTIDeviceMessageCallback callback : messageCallbacks) {
                        // Callbacks that implement DTIDeviceMessageSourceCallback also receive
                        // msgSource; plain callbacks get only mac, type and body.
                        if (callback instanceof DTIDeviceMessageSourceCallback) {
                            DTIDeviceMessageSourceCallback sourceCallback = (DTIDeviceMessageSourceCallback) callback;
                            sourceCallback.onMessageReceive(mac, msgType, msgBody, msgSource);
                        } else {
                            callback.onMessageReceive(mac, msgType, msgBody);
                        }
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static void setMqttConnectCallback(DTIMqttConnectCallback dtiMqttConnectCallback) {
        mqttConnectCallback = dtiMqttConnectCallback;
    }

    public static void clearMqttConnectCallback() {
        mqttConnectCallback = null;
    }

    public static void notifyMqttConnection(boolean isConnectingSuccess) {
        // With no callback registered, the event is dropped.
        if (null != mqttConnectCallback) {
            if (isConnectingSuccess) {
                mqttConnectCallback.onConnectionSuccess();
            } else {
                mqttConnectCallback.onConnectionLost();
            }
        }
    }
}
