/*
 * Deletes a timer by id through "new/timer/del", signing uid, token and id together with the
 * common parameters. The rtime that is sent is taken when getParams() runs, not the timestamp
 * recorded in the constructor.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class DeleteTimerRequest extends BaseRequest {

    private String uid;
    private String token;
    private String id;
    private String timestamp;

    public DeleteTimerRequest(String uid, String token, String id) {
        try {
            this.uid = uid;
            this.token = token;
            this.id = id;
            this.timestamp = System.currentTimeMillis() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/timer/del";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        paramsMap.put("id", id);
        String sign = sign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }
}
