/*
 * Binds a device identified by IMEI through "device/bind_gprs". The IMEI is sent under
 * "device_imei" instead of a MAC, and there is no "way" parameter.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class BindGprsRequest extends BaseRequest {
    private String deviceName;
    private String imei;
    private String uid;
    private String token;
    private String deviceType;
    private String timestamp;
    private String sign;

    public BindGprsRequest(String uid, String token, String deviceType, String imei, String deviceName) {
        try {
            this.deviceType = deviceType;
            this.uid = uid;
            this.token = token;
            this.imei = imei;
            this.deviceName = deviceName;
            this.timestamp = System.currentTimeMillis() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "device/bind_gprs";
    }

    @Override
    protected Map<String, String> getParams() {
        // All own fields are added before sign(), so the digest covers them. A failure inside the
        // try is printed, and the map goes out as built so far, possibly without "sign".
        Map<String, String> paramsMap = getCommonParams();
        try {
            paramsMap.put("uid", uid);
            paramsMap.put("token", token);
            paramsMap.put("name", deviceName);
            paramsMap.put("device_imei", imei);
            paramsMap.put("type", deviceType);
            sign = sign(paramsMap);
            paramsMap.put("sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
