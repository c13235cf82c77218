/*
 * Removes a user's binding from a device via "device/del_device_bind_user". uid and token identify
 * the caller, device_id the device and del_uid the user to remove, and all are signed together
 * with the common parameters.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class DeleteDeviceBindUserRequest extends BaseRequest {
    private String uid;
    private String token;
    private String deviceId;
    private String delUid;

    public DeleteDeviceBindUserRequest(String uid, String token, String deviceId, String delUid) {
        this.uid = uid;
        this.token = token;
        this.deviceId = deviceId;
        this.delUid = delUid;
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "device/del_device_bind_user";
    }

    @Override
    protected Map<String, String> getParams() {
        // An exception during signing is printed, and the map is returned without a "sign" entry.
        Map<String, String> paramsMap = getCommonParams();
        try {
            paramsMap.put("uid", uid);
            paramsMap.put("token", token);
            paramsMap.put("device_id", deviceId);
            paramsMap.put("del_uid", delUid);
            String mSign = sign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

}
