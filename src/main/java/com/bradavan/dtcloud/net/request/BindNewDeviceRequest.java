/*
 * Same parameters and signing as a plain bind request but posted to "new/device/bind": uid, token,
 * name, device_mac, type and way on top of the common fields.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class BindNewDeviceRequest extends BaseRequest {
    private String deviceName;
    private String deviceMac;
    private String uid;
    private String token;
    private String deviceType;
    private String bindWay;
    private String timestamp;
    private String sign;

    public BindNewDeviceRequest(String uid, String token, String deviceType, String deviceMac, String deviceName,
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
        return getBaseUrl() + "new/device/bind";
    }

    @Override
    protected Map<String, String> getParams() {
        // sign() runs after every field is put, so the digest covers all of them except empty
        // ones. The digest is stored both in the map and in the sign field; if anything throws,
        // the map is returned without it.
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
