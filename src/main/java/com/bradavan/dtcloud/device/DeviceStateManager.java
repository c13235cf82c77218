/*
 * Keeps one state record per device, keyed by MAC, and tells registered callbacks on the main
 * thread when a device goes online or offline. Remote state comes from device pushes
 * (onDeviceData) and from RemoteStateFetcher, which loads the user's bound-device list, writes
 * each device's status and zeroes every device missing from the list. Near state is set by
 * markOnline and cleared by the background StateCheckThread. That thread starts when the singleton
 * is first built; every 5 seconds it restarts the device servers and drops near state that has not
 * been refreshed for over 30 seconds.
 */
package com.bradavan.dtcloud.device;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.device.dispatch.DeviceResult;
import com.bradavan.dtcloud.net.request.GetUserDeviceRequest;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.result.UserDevicesResult;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.LogBuffer;
import com.bradavan.dtcloud.util.MainThreadRunner;
import com.bradavan.dtcloud.util.StringUtil;
import com.google.gson.Gson;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class DeviceStateManager {
    private static final String TAG = DeviceStateManager.class.getSimpleName();
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully built
     * object to other threads.
     */
    private static volatile DeviceStateManager instance;
    /**
     * The notify methods iterate this list on the main thread; CopyOnWriteArrayList iterators work
     * on a snapshot, so add and remove calls from other threads do not disturb a delivery in
     * progress.
     */
    private CopyOnWriteArrayList<DTIDeviceStateCallback> callbacks = null;

    /**
     * Entries are only ever added or overwritten; no method in this class removes one.
     */
    private ConcurrentHashMap<String, DeviceState> deviceStates = null; // mac -> state

    private StateCheckThread checkThread = null; // 局域网动态检测线程

    /**
     * Building the singleton also starts the check thread, so the first getInstance call begins
     * the 5-second polling loop.
     */
    private DeviceStateManager() {
        callbacks = new CopyOnWriteArrayList<DTIDeviceStateCallback>();
        deviceStates = new ConcurrentHashMap<String, DeviceState>();
        checkThread = new StateCheckThread();
        checkThread.start();
    }

    public static DeviceStateManager getInstance() {
        if (null == instance) {
            synchronized (DeviceStateManager.class) {
                if (null == instance) {
                    instance = new DeviceStateManager();
                }
            }
        }
        return instance;
    }

    /**
     * A callback that is already in the list, compared with equals, is not added a second time.
     */
    public void addCallback(DTIDeviceStateCallback callback) {
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }


    public void removeCallback(DTIDeviceStateCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Replaces any record already stored for this MAC.
     */
    public void putDeviceState(String mac, DeviceState deviceState) {
        deviceStates.put(mac, deviceState);
    }

    /**
     * An empty MAC returns null before the lookup, because ConcurrentHashMap throws on a null key.
     */
    public DeviceState getDeviceState(String mac) {
        if (StringUtil.isEmpty(mac)) {
            return null;
        }
        try {
            return deviceStates.get(mac);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The "k1" value is the map key. A "k5" value of "1" or "0" sets the remote state; any other
     * value leaves the remote state as it was. A new record is stored only after its state is set,
     * so readers never see it half-filled.
     */
    public void onDeviceData(DeviceResult receiveData) {
        String mac = receiveData.get("k1");
        String k5 = receiveData.get("k5");

        DeviceState oldState = deviceStates.get(mac);
        boolean exist = true;
        if (oldState == null) {
            oldState = new DeviceState();
            oldState.setMac(mac);
            exist = false;
        }

        if (k5.equals("1")) {
            oldState.setRemoteState(1);
        } else if (k5.equals("0")) {
            oldState.setRemoteState(0);
        }

        if (exist == false) {
            deviceStates.put(mac, oldState);
        }
    }


    /**
     * Creates the record if it is missing. A blank ip keeps the previously stored address.
     * setNearState(1) marks the record for the check thread, which later times it out.
     */
    public void markOnline(String mac, String ip) {
        if (StringUtil.isEmpty(mac)) {
            return;
        }
        DeviceState deviceState = deviceStates.get(mac);
        if (deviceState == null) {
            deviceState = new DeviceState();
            deviceState.setMac(mac);
            deviceStates.put(mac, deviceState);
        }

        if (false == StringUtil.isEmpty(ip)) {
            deviceState.setIp(ip);
        }

        deviceState.setNearState(1);
    }

    /**
     * uid is not read here; only the flag has an effect, and true zeroes the remote state of every
     * device.
     */
    public void onUserChanged(String uid, boolean setAllRemoteStateOff) {
        if (setAllRemoteStateOff) {
            DeviceStateManager.getInstance().turnAllRemoteOff();
        }
    }

    /**
     * ConcurrentHashMap enumerations tolerate concurrent puts, so this sweep and the similar ones
     * below can run while pushes are still arriving.
     */
    public void markAllOffline() {
        Enumeration value = deviceStates.elements();
        DeviceState deviceState = null;
        while (value.hasMoreElements()) {
            deviceState = (DeviceState) value.nextElement();
            deviceState.setNearState(0);
        }
    }

    public void turnAllRemoteOff() {
        Enumeration value = deviceStates.elements();
        DeviceState deviceState = null;
        while (value.hasMoreElements()) {
            deviceState = (DeviceState) value.nextElement();
            deviceState.setRemoteState(0);
        }
    }

    /**
     * Stops at the first device whose remote state is on. An empty map gives true.
     */
    public boolean allDevicesOff() {
        boolean isAll = true;
        Enumeration value = deviceStates.elements();
        DeviceState deviceState = null;
        while (value.hasMoreElements()) {
            deviceState = (DeviceState) value.nextElement();
            if (deviceState.isRemoteOn()) {
                isAll = false;
                break;
            }
        }
        return isAll;
    }


    /**
     * Zeroes the remote state of every device whose MAC is not a key of bindMacMap. For example,
     * with devices A, B and C stored and a map holding {A, B}, only C is set to 0.
     */
    public void markUnboundOff(HashMap<String, Integer> bindMacMap) {
        Enumeration value = deviceStates.elements();
        DeviceState deviceState = null;
        while (value.hasMoreElements()) {
            deviceState = (DeviceState) value.nextElement();
            if (bindMacMap.get(deviceState.getMac()) == null) {
                deviceState.setRemoteState(0);
            }
        }
    }

    /**
     * The callback loop is posted to the main thread, but onStateChanged runs right away on the
     * caller's thread, whenever the posted loop happens to run.
     */
    public void notifyOnline(final DeviceState deviceState) {
        if (deviceState == null) {
            return;
        }
        try {
            AppLog.log("DeviceState", "OnlineNotice mac=" + deviceState.getMac() + ",size = " + callbacks.size());
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    for (DTIDeviceStateCallback observer : callbacks) {
                        AppLog.log("DeviceState", "down online:" + observer.getClass().getSimpleName());
                        // The DTDeviceState snapshot is built inside run, once per observer, so it
                        // reflects the record at delivery time rather than at the time of posting.
                        observer.onDeviceOnlineNotice(DTDeviceState.instance(deviceState));
                    }
                }
            });

        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        onStateChanged(deviceState);
    }

    /**
     * Mirrors notifyOnline but does not call onStateChanged.
     */
    public void notifyOffline(final DeviceState deviceState) {
        if (deviceState == null) {
            return;
        }
        try {
            AppLog.log("DeviceState", "OfflineNotice mac=" + deviceState.getMac() + ",size = " + callbacks.size());
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    for (DTIDeviceStateCallback observer : callbacks) {
                        AppLog.log("DeviceState", "down offline:" + observer.getClass().getSimpleName());
                        observer.onDeviceOfflineNotice(DTDeviceState.instance(deviceState));
                    }
                }
            });

        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    public void onStateChanged(DeviceState deviceState) {
    }

    /**
     * Each refresh uses a new fetcher. The refresh does nothing when no uid or token is stored.
     */
    public void refreshDeviceStates() {
        new RemoteStateFetcher(true).requestDeviceList();
    }


    class RemoteStateFetcher {
        private boolean refreshSwitchState = true;

        public LogBuffer statusLog;

        public RemoteStateFetcher(boolean refleshSwitchState) {
            statusLog = new LogBuffer("GetDeviceStateFromRemote");
            this.refreshSwitchState = refleshSwitchState;
        }

        private String uid;
        /**
         * For errcode 0, each listed device is created if missing, given the parsed status as its
         * remote state and recorded in bindMacMap, and then markUnboundOff zeroes the others. For
         * example, with devices A and B stored and a list holding only A with status "1", A is set
         * to 1 and B to 0. Errcode 400011 turns every remote state off. If a status cannot be
         * parsed as an integer, the loop stops in the catch block: devices processed before it are
         * updated, and markUnboundOff never runs.
         */
        private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    statusLog.append("response is null");
                    statusLog.flush();
                    return;
                }
                try {
                    Gson gson = new Gson();
                    String json = response.toString();
                    UserDevicesResult result = gson.fromJson(json, UserDevicesResult.class);
                    if (result.getErrcode() == 0) {
                        DeviceStateManager.getInstance().onUserChanged(uid, false);
                        HashMap<String, Integer> bindMacMap = new HashMap<String, Integer>();
                        int count = result.getData().size();
                        for (int i = 0; i < count; i++) {
                            UserDevicesResult.DataBean bean = result.getData().get(i);
                            String mac = bean.getMac();
                            int remoteStatus = Integer.parseInt(bean.getStatus());
                            DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
                            if (deviceState == null) {
                                deviceState = new DeviceState();
                                deviceState.setMac(mac);
                                DeviceStateManager.getInstance().putDeviceState(mac, deviceState);
                            }
                            deviceState.setRemoteState(remoteStatus);
                            bindMacMap.put(mac, remoteStatus);
                        }
                        DeviceStateManager.getInstance().markUnboundOff(bindMacMap);

                        statusLog.append("has data " + count);

                    } else if (result.getErrcode() == 0 || result.getErrcode() == 400011) {
                        DeviceStateManager.getInstance().onUserChanged(uid, true);
                        statusLog.append("no data ");
                    } else {
                        statusLog.append("else result " + result);
                    }
                } catch (Throwable e) {
                    statusLog.append("Exception : " + e.toString());
                }
                // Runs once on every path that reaches the try, including after an exception, so
                // each response writes exactly one log entry.
                statusLog.flush();
            }

        };

        private Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                statusLog.append("error : " + error.toString());
                statusLog.flush();
            }
        };

        /**
         * The uid is stored on the fetcher before sending, so that successListener can pass it to
         * onUserChanged.
         */
        public void requestDeviceList() {
            String uid = UserManager.getUid();
            String token = UserManager.getToken();
            if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
                return;
            }
            this.uid = uid;
            GetUserDeviceRequest request = new GetUserDeviceRequest(uid, token, "0");
            request.setErrorListener(errorListener);
            request.setSuccessListener(successListener);
            request.send();
        }

    }

    private class StateCheckThread extends Thread {
        long lastCheckTime;

        @Override
        public void run() {
            AppLog.log(TAG, "DeviceStateCheckThread start");
            lastCheckTime = System.currentTimeMillis();
            while (true) {
                try {
                    // Sleeping first means the first sweep runs 5 seconds after the thread starts.
                    // An interrupt only skips the current round, so the loop never ends.
                    Thread.sleep(5000);
                    if (false == DeviceCallbackManager.isConnectingDevice()) {
                        DeviceCallbackManager.startDeviceServer();
                    }
                    DeviceCallbackManager.startBroadcastServer();
                    checkDeviceStates();
                } catch (InterruptedException e) {
                    // 被中断后继续下一轮检测
                }
            }
        }

        /**
         * Clears near state once more than 30000 ms have passed since the record's near-state
         * time. For example, a record stamped 31 s ago gives a delta of 31000 and is cleared,
         * while exactly 30000 is kept. Because sweeps run every 5 s, a stale device can stay near
         * for up to about 35 s.
         */
        private void checkDeviceStates() {
            AppLog.log(TAG, "checkDeviceState");

            Enumeration value = deviceStates.elements();
            DeviceState deviceState = null;
            // Sampled once per sweep, so every record is judged against the same instant.
            long nowTime = System.currentTimeMillis();
            long timeDelta = 0;

            while (value.hasMoreElements()) {
                deviceState = (DeviceState) value.nextElement();

                if (deviceState.isNearOn()) {

                    timeDelta = nowTime - deviceState.getNearStateTime();

                    if (timeDelta > 30000) {
                        // set to 0
                        deviceState.setNearState(0);
                    }
                }
            } // end while
        }

    }

}
