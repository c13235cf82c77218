/*
 * Fetches the user's devices from "device/get_user_device" together with a type value; a null or
 * empty type is put in the map but skipped by the signature.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class GetUserDeviceRequest extends BaseRequest {
    private String uid;
    private String token;
    private String type;

    public GetUserDeviceRequest(String uid, String token, String type) {
        this.uid = uid;
        this.token = token;
        this.type = type;
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "device/get_user_device";
    }

    @Override
    protected Map<String, String> getParams() {
        // Exceptions while building are printed, and the partial map is returned.
        Map<String, String> paramsMap = getCommonParams();
        try {
            paramsMap.put("uid", uid);
            paramsMap.put("token", token);
            paramsMap.put("type", type);
            String mSign = sign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

}
