/*
 * Deletes one of the user's devices through "device/del_user_device". The constructor's dataId is
 * sent under the key "id", and the signature is computed after it is added, so it covers uid,
 * token and id.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class DeleteUserDeviceRequest extends BaseRequest {
    private String uid;
    private String token;
    private String dataId;

    public DeleteUserDeviceRequest(String uid, String token, String dataId) {
        try {
            this.uid = uid;
            this.token = token;
            this.dataId = dataId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "device/del_user_device";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();

        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        paramsMap.put("id", dataId);
        String sign = sign(paramsMap);

        paramsMap.put("sign", sign);
        return paramsMap;
    }

}
