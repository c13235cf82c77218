/*
 * Sends a device-bind call to "device/bind". The constructor stores the user credentials and the
 * device details, and getParams() merges them into the common parameters and signs the result. The
 * computed signature is also kept in the sign field.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class BindDeviceRequest extends BaseRequest {
    private String deviceName;
    private String deviceMac;
    private String uid;
    private String token;
    private String deviceType;
    private String bindWay;
    private String timestamp;
    private String sign;

    public BindDeviceRequest(String uid, String token, String deviceType, String deviceMac, String deviceName,
                             String bindWay) {
        try {
            this.deviceType = deviceType;
            this.uid = uid;
            this.token = token;
            this.deviceMac = deviceMac;
            this.deviceName = deviceName;
            this.bindWay = bindWay;
            this.timestamp = System.currentTimeMillis() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "device/bind";
    }

    @Override
    protected Map<String, String> getParams() {
        // Adds name, device_mac, type and way on top of uid and token. Null or empty values are
        // still put into the map but left out of the signature. If signing throws, the map is
        // returned without a "sign" entry.
        Map<String, String> paramsMap = getCommonParams();
        try {
            paramsMap.put("uid", uid);
            paramsMap.put("token", token);
            paramsMap.put("name", deviceName);
            paramsMap.put("device_mac", deviceMac);
            paramsMap.put("type", deviceType);
            paramsMap.put("way", bindWay);
            sign = sign(paramsMap);
            paramsMap.put("sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
