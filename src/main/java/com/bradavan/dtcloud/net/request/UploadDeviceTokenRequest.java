/*
 * Builds the signed request that uploads a push device token to "jpush/upload_device_token",
 * sending uid, token and the device token on top of the common parameters.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class UploadDeviceTokenRequest extends BaseRequest {

    private String uid;
    private String token;
    private String deviceToken;

    public UploadDeviceTokenRequest(String uid, String token, String device_token) {
        try {
            this.uid = uid;
            this.token = token;
            this.deviceToken = device_token;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "jpush/upload_device_token";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        // The key uses the underscore form "device_token" even though the field is camel case; the
        // signature below is computed over it together with the other entries.
        paramsMap.put("device_token", deviceToken);
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
