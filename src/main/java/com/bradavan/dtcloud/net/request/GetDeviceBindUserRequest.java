/*
 * Lists the users bound to a device via "device/get_device_bind_user", sending the device under
 * "device_id" with the caller's uid and token.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class GetDeviceBindUserRequest extends BaseRequest {
    private String uid;
    private String token;
    private String deviceId;

    public GetDeviceBindUserRequest(String uid, String token, String deviceId) {
        this.uid = uid;
        this.token = token;
        this.deviceId = deviceId;
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "device/get_device_bind_user";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        // A failure while adding or signing is printed, and the map is returned as it stands,
        // possibly missing "sign".
        try {
            paramsMap.put("uid", uid);
            paramsMap.put("token", token);
            paramsMap.put("device_id", deviceId);
            String mSign = sign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

}
