/*
 * Logs in through "new/user/login", sending username and password only in the form returned by
 * CipherUtil.encrypt, applied once in the constructor.
 */
package com.bradavan.dtcloud.net.request;

import com.bradavan.dtcloud.util.CipherUtil;

import java.util.Map;

public class LoginRequest extends BaseRequest {
    private String username;
    private String password;

    public LoginRequest(String username, String password) {
        try {
            // If either encryption throws, the rest of the try is skipped, so a failure on the
            // username also leaves the password null.
            this.username = CipherUtil.encrypt(username);
            this.password = CipherUtil.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/user/login";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
