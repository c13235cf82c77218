/*
 * Renames a device through "device/rename", sending its id under "id" and the new name under
 * "name" beside uid and token.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class RenameDeviceRequest extends BaseRequest {
    private String uid;
    private String token;
    private String id;
    private String name;

    public RenameDeviceRequest(String uid, String token, String id, String name) {
        this.uid = uid;
        this.token = token;
        this.id = id;
        this.name = name;
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "device/rename";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        // All four values go in before sign() runs, so an empty name is left out of the digest but
        // still sent. Any exception is printed, and the map is returned without "sign".
        try {
            paramsMap.put("uid", uid);
            paramsMap.put("token", token);
            paramsMap.put("id", id);
            paramsMap.put("name", name);
            String mSign = sign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
