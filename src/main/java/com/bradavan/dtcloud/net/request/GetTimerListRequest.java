/*
 * Fetches the timers of one device, identified by MAC under "device_mac", from
 * "new/timer/get_list".
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class GetTimerListRequest extends BaseRequest {

    private String uid;
    private String token;
    private String deviceMac;
    private String timestamp;

    public GetTimerListRequest(String uid, String token, String deviceMac) {
        try {
            this.uid = uid;
            this.token = token;
            this.deviceMac = deviceMac;
            this.timestamp = System.currentTimeMillis() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/timer/get_list";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        paramsMap.put("device_mac", deviceMac);
        // The signature is computed before the "sign" key exists, so it is not part of its own
        // digest. An exception here reaches send(), which prints it and queues nothing.
        paramsMap.put("sign", sign(paramsMap));
        return paramsMap;
    }
}
