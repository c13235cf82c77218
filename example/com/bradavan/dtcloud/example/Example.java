/*
 * Walks an app's path through the SDK in one Robolectric test: it points the SDK at a local cloud
 * object, initialises it, requests a vcode, then registers and logs in a phone user. It then binds
 * one device by search and lists the bound devices with their online state. Each step's result
 * goes through check, so the first failing step throws an AssertionError and ends the run.
 */
package com.bradavan.dtcloud.example;

import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.SdkHarness;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.result.BaseResult;
import com.bradavan.dtcloud.result.LoginResult;
import com.bradavan.dtcloud.result.RegisterResult;
import com.bradavan.dtcloud.result.UserDevicesResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

/**
 * What an app does with the SDK, against the stand-ins on this machine (CloudStandIn for the
 * cloud), hosted by Robolectric: init, a vcode, register, log in, bind a device, list the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static final String PHONE = "13800000000";

    @Test
    public void run() throws Exception {
        // The try-with-resources closes the cloud object when the run ends, including when a step
        // throws.
        try (CloudStandIn cloud = new CloudStandIn(SdkHarness.APP_KEY)) {
            // App info, test URL and service IP are set before init, so init and every later call
            // reach the local cloud on the loopback address.
            DtCloudManager.setAppInfo(SdkHarness.APP_ID, SdkHarness.APP_KEY, SdkHarness.APP_KEY);
            DtCloudManager.setUrlTest(cloud.getBaseUrl());
            DtCloudManager.setServiceIp("127.0.0.1");
            SdkHarness.wifi(true);
            check("init", SdkHarness.call(cb -> DtCloudManager.init(SdkHarness.app(), cb)));
            SdkHarness.pumpServices();
            System.out.println("EXAMPLE init: ok, cloud " + DtCloudManager.getUrlTest());

            check("register vcode", SdkHarness.<BaseResult>call(cb -> UserManager.getRegisterVcode(PHONE, cb)));
            System.out.println("EXAMPLE register vcode: sent to " + PHONE);
            // The vcode is read back from the cloud object for the same phone, so registration
            // uses the code just issued.
            RegisterResult reg = check("register", SdkHarness.call(
                    cb -> UserManager.registerUser(PHONE, "secret1", cloud.lastVcode(PHONE), cb)));
            System.out.println("EXAMPLE register: uid " + reg.getData().getUid());

            LoginResult login = check("login", SdkHarness.call(cb -> UserManager.loginUser(PHONE, "secret1", cb)));
            System.out.println("EXAMPLE login: uid " + login.getData().getUid() + " token " + login.getData().getToken());

            // Binding skips check, and its outcome is judged only by whether device is null.
            SdkHarness.DeviceResult bound = SdkHarness.callDevice(
                    cb -> DeviceManager.bindDeviceBySearch("AC:CF:23:00:00:01", 3, "lamp", cb));
            if (bound.device == null) {
                throw new AssertionError("bind failed: " + bound);
            }
            System.out.println("EXAMPLE bind: mac " + bound.device.getMac() + " data id " + bound.device.getDataId()
                    + " device id " + bound.device.getDeviceId());

            UserDevicesResult list = check("devices", SdkHarness.call(DeviceManager::getBindDevices));
            System.out.println("EXAMPLE devices: " + list.getData().size());
            for (UserDevicesResult.DataBean d : list.getData()) {
                System.out.println("EXAMPLE device " + d.getName() + " mac " + d.getMac() + " data id " + d.getId()
                        + " online " + DeviceManager.getDevicesState(d.getMac()).isOnline());
            }
        }
    }

    /**
     * Returns result.data only when success is true; otherwise the error names the step and
     * includes the result.
     */
    private static <T> T check(String what, SdkHarness.Result<T> result) {
        if (!result.success) {
            throw new AssertionError(what + " failed: " + result);
        }
        return result.data;
    }
}
