/*
 * Creates or updates a device timer through "new/timer/save". It sends the timer id, device type
 * and MAC, the days value, and optional open and close settings, all signed with the common
 * parameters.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class SaveTimerRequest extends BaseRequest {

    private String uid;
    private String token;
    private String id;
    private String deviceType;
    private String deviceMac;
    private String openTime;
    private String openSwitch;
    private String closeTime;
    private String closeSwitch;
    private String days;
    private String timestamp;

    public SaveTimerRequest(String uid, String token, String id, String deviceType, String deviceMac, String openTime,
                            String openSwitch, String closeTime, String closeSwitch, String days) {
        try {
            this.uid = uid;
            this.token = token;
            this.id = id;
            this.deviceType = deviceType;
            this.deviceMac = deviceMac;
            this.openTime = openTime;
            this.openSwitch = openSwitch;
            this.closeTime = closeTime;
            this.closeSwitch = closeSwitch;
            this.days = days;
            this.timestamp = System.currentTimeMillis() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/timer/save";
    }

    @Override
    protected Map<String, String> getParams() {
        // id, type, device_mac and days are always put, even when null. The four open and close
        // values are put only when non-null, so passing only openTime and openSwitch sends no
        // closeTime or closeSwitch keys at all.
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        paramsMap.put("id", id);
        paramsMap.put("type", deviceType);
        paramsMap.put("device_mac", deviceMac);
        if (null != openTime) {
            paramsMap.put("openTime", openTime);
        }
        if (null != openSwitch) {
            paramsMap.put("openSwitch", openSwitch);
        }
        if (null != closeTime) {
            paramsMap.put("closeTime", closeTime);
        }
        if (null != closeSwitch) {
            paramsMap.put("closeSwitch", closeSwitch);
        }
        paramsMap.put("days", days);
        // Signing comes last, so whichever optional keys were added are covered. Keys sort by
        // character code, e.g. "closeSwitch" before "closeTime" because 'S' sorts before 'T'.
        paramsMap.put("sign", sign(paramsMap));
        return paramsMap;
    }

}
