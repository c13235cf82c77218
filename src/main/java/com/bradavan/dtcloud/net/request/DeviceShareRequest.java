/*
 * Builds the signed parameter set for a device share call to the "device/share" path: the common
 * parameters plus uid, token, device id and mobile, then a signature over all of them.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class DeviceShareRequest extends BaseRequest {


    private String uid;
    private String token;
    private String id;
    private String mobile;

    public DeviceShareRequest(String uid, String token, String id, String mobile) {
        this.uid = uid;
        this.token = token;
        this.id = id;
        this.mobile = mobile;
    }

    @Override
    protected String getPath() {
        return getBaseUrl()+"device/share";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        try {
            paramsMap.put("uid", this.uid);
            paramsMap.put("token", this.token);
            paramsMap.put("id", this.id);
            paramsMap.put("mobile", this.mobile);
            // The signature is computed before "sign" is added, so it covers only the other
            // entries; if anything throws, the stack trace is printed and the map is returned
            // without a sign.
            String mSign = sign(paramsMap);
            paramsMap.put("sign", mSign);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }


}
