package com.bradavan.dtcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTService;
import com.bradavan.dtcloud.result.BaseResult;
import com.bradavan.dtcloud.result.RegisterResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CloudStandIn;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The host's part for the tests: Wi-Fi state, started services, waiting on callbacks. */
public final class SdkHarness {

    public static final String APP_ID = "app1";
    public static final String APP_KEY = "key1";

    private static ServiceController<DTService> service;
    private static final java.util.Map<String, ServiceController<? extends Service>> others = new java.util.HashMap<>();

    private SdkHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the active network to Wi-Fi (connected or not), as the system would. */
    public static void wifi(boolean connected) {
        Context app = app();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf(wifiInfo).setSSID("home");
        shadowOf(wm).setConnectionInfo(wifiInfo);
    }

    /** The NETWORK_STATE_CHANGED_ACTION the system sends for a network of this type. */
    public static Intent networkState(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /** The CONNECTIVITY_ACTION the system sends when the active network comes or goes. */
    public static Intent connectivity(boolean connected) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
    }

    /** Sends the intent through the application context, as the system does, and idles the main looper. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the SDK at the stand-ins on this machine and inits it on Wi-Fi. */
    public static void init(String cloudBaseUrl) {
        wifi(true);
        DtCloudManager.setAppInfo(APP_ID, APP_KEY, APP_KEY);
        if (cloudBaseUrl != null) {
            DtCloudManager.setUrlTest(cloudBaseUrl);
        }
        DtCloudManager.setServiceIp("127.0.0.1");
        Result<Object> r = call(cb -> DtCloudManager.init(app(), cb));
        if (!r.success) {
            throw new AssertionError("init failed: " + r);
        }
        pumpServices();
    }

    /** Hands every started or stopped service intent to one DTService instance, as Android would. */
    public static void pumpServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!DTService.class.getName().equals(intent.getComponent().getClassName())) {
                startOther(intent);
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(DTService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        if (service != null && shadowOf(app()).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
    }

    /**
     * Hands a started intent of another service (Realtek's BackgroundService) to its one instance,
     * created on its first intent; one that stopped itself (or is of an earlier test) is destroyed first.
     */
    private static void startOther(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = others.get(name);
        if (c != null && (shadowOf(c.get()).isStoppedBySelf() || c.get().getApplication() != app())) {
            c.destroy();
            c = null;
        }
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            others.put(name, c);
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    /** Idles the main looper until the condition holds or the time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pumpServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Waits (8 s at most) until the device is near online, as the scanner or a notice reports it. */
    public static boolean nearOnline(String mac) {
        return waitFor(() -> {
            com.bradavan.dtcloud.push.DTDeviceState s = DeviceManager.getDevicesState(mac);
            return s != null && s.isNearOnline();
        }, 8000);
    }

    /** One callback's outcome. */
    public static final class Result<T> implements DTIOperateCallback<T> {
        public volatile boolean done;
        public volatile boolean success;
        public volatile T data;
        public volatile int code;
        public volatile Object error;
        public volatile String msg;

        @Override
        public void onSuccess(T data, int code) {
            this.data = data;
            this.code = code;
            success = true;
            done = true;
        }

        @Override
        public void onFail(Object error, int code, String msg) {
            this.error = error;
            this.code = code;
            this.msg = msg;
            done = true;
        }

        @Override
        public String toString() {
            return (success ? "success " + data : "fail " + error + " " + msg) + " code " + code;
        }
    }

    /** Makes the call with a fresh callback and waits (10 s at most) for its answer. */
    public static <T> Result<T> call(Consumer<DTIOperateCallback<T>> call) {
        Result<T> result = new Result<>();
        call.accept(result);
        waitFor(() -> result.done, 10000);
        return result;
    }

    /** Makes the call (of any result type) and returns its data; throws unless it succeeded. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T ok(Consumer<DTIOperateCallback> c) {
        Result r = call((Consumer) c);
        if (!r.success) {
            throw new AssertionError("expected success: " + r);
        }
        return (T) r.data;
    }

    /** Makes the call (of any result type); throws unless it failed with this code and message. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void fails(Consumer<DTIOperateCallback> c, int code, String msg) {
        Result r = call((Consumer) c);
        if (!r.done || r.success || r.code != code || !msg.equals(r.error)) {
            throw new AssertionError("expected failure " + code + " " + msg + ": " + r);
        }
    }

    /** Gets a register vcode for the phone, registers with it (the SDK logs in) and returns the session. */
    public static RegisterResult register(CloudStandIn cloud, String phone, String password) {
        Result<BaseResult> v = call(cb -> UserManager.getRegisterVcode(phone, cb));
        Result<RegisterResult> r = call(cb -> UserManager.registerUser(phone, password, cloud.lastVcode(phone), cb));
        if (!v.success || !r.success) {
            throw new AssertionError("register failed: " + v + ", " + r);
        }
        return r.data;
    }

    /** One device callback's outcome (binds, searches, provisioning). */
    public static final class DeviceResult implements DTIDeviceConnectCallback {
        public volatile boolean done;
        public volatile DTConnectedDevice device;
        public volatile int code;
        public volatile String msg;

        @Override
        public void onSuccess(DTConnectedDevice device) {
            this.device = device;
            done = true;
        }

        @Override
        public void onFail(int code, String msg) {
            this.code = code;
            this.msg = msg;
            done = true;
        }

        @Override
        public String toString() {
            return device != null ? "device " + device.getMac() + " " + device.getDataId() : "fail " + code + " " + msg;
        }
    }

    /** Makes the call with a fresh device callback and waits (10 s at most) for its answer. */
    public static DeviceResult callDevice(Consumer<DTIDeviceConnectCallback> call) {
        DeviceResult result = new DeviceResult();
        call.accept(result);
        waitFor(() -> result.done, 10000);
        return result;
    }
}
