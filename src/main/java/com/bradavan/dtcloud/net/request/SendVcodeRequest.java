/*
 * Asks "new/user/send_vcode" to send a verification code for the encrypted username. The int type
 * is turned into its decimal text, e.g. 2 becomes "2", and signed with the common parameters.
 */
package com.bradavan.dtcloud.net.request;

import com.bradavan.dtcloud.util.CipherUtil;

import java.util.Map;

public class SendVcodeRequest extends BaseRequest {
    private String username;
    private String type;

    public SendVcodeRequest(String username, int type) {
        try {
            // If encryption throws, type is never set and is left out of the signature.
            this.username = CipherUtil.encrypt(username);
            this.type = type + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/user/send_vcode";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("username", username);
        paramsMap.put("type", type);
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
