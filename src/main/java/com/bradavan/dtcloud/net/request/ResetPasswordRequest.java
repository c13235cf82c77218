/*
 * Resets a password through "new/user/reset_pwd". The map is built like a registration: encrypted
 * username and new password plus the verification code, signed with the common parameters.
 */
package com.bradavan.dtcloud.net.request;

import com.bradavan.dtcloud.util.CipherUtil;

import java.util.Map;

public class ResetPasswordRequest extends BaseRequest {
    private String username;
    private String password;
    private String vcode;

    public ResetPasswordRequest(String username, String password, String vcode) {
        try {
            // If encryption throws, the later fields stay null; they are still put in the map but
            // skipped by sign().
            this.username = CipherUtil.encrypt(username);
            this.password = CipherUtil.encrypt(password);
            this.vcode = vcode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/user/reset_pwd";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        paramsMap.put("vcode", vcode);
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
