/*
 * Requests a user's profile from "new/user/get_user_info", adding only uid and token to the common
 * parameters and signing them all together. An exception during signing is printed, and the map
 * goes out without "sign".
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class GetUserInfoRequest extends BaseRequest {
    private String uid;
    private String token;

    public GetUserInfoRequest(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/user/get_user_info";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        try {
            paramsMap.put("uid", uid);
            paramsMap.put("token", token);
            String mSign = sign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

}
