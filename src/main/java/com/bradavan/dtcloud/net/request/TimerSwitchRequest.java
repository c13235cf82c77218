/*
 * Builds the signed request that switches a timer on or off at "new/timer/set_switch". The
 * constructor only stores the values, and getParams adds uid, token, id and the switch state to
 * the common parameters before signing them.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

/**
 * 开启/关闭定时开
 */
public class TimerSwitchRequest extends BaseRequest {

    private String uid;
    private String token;
    private String id;
    private String switchState;
    private String timestamp;

    public TimerSwitchRequest(String uid, String token, String id, String switchState) {
        try {
            this.uid = uid;
            this.token = token;
            this.id = id;
            this.switchState = switchState;

            timestamp = (System.currentTimeMillis() + "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/timer/set_switch";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();

        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        paramsMap.put("id", id);
        // The switch state is sent under the key "switch", not under the field's name.
        paramsMap.put("switch", switchState);

        // The signature is taken over the finished map, so any entry added after this line would
        // not be covered by it.
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
