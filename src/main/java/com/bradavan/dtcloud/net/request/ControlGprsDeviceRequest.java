/*
 * Sends a command to an IMEI-identified device via "pwaterpurifier/device/control_gprs_device".
 * The constructor's megBody argument is stored as msgBody and sent under the key "msg".
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class ControlGprsDeviceRequest extends BaseRequest {
    private String uid;
    private String token;
    private String imei;
    private String cmd;
    private String msgBody;

    public ControlGprsDeviceRequest(String uid, String token, String imei, String cmd, String megBody) {
        try {
            this.uid = uid;
            this.token = token;
            this.imei = imei;
            this.cmd = cmd;
            this.msgBody = megBody;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "pwaterpurifier/device/control_gprs_device";
    }

    @Override
    protected Map<String, String> getParams() {
        // Unlike several requests here, nothing in getParams() is wrapped in a try. An exception
        // from sign() therefore reaches send(), which prints it and queues nothing.
        Map<String, String> paramsMap = getCommonParams();

        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        paramsMap.put("imei", imei);
        paramsMap.put("cmd", cmd);
        paramsMap.put("msg", msgBody);
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
