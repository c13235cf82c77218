/*
 * Changes a user's password through "new/user/change_pwd", sending both the old and the new
 * password as produced by CipherUtil.encrypt in the constructor.
 */
package com.bradavan.dtcloud.net.request;

import com.bradavan.dtcloud.util.CipherUtil;

import java.util.Map;

public class ChangePasswordRequest extends BaseRequest {
    private String uid;
    private String token;
    private String oldPassword;
    private String newPassword;

    public ChangePasswordRequest(String uid, String token, String oldPassword, String newPassword) {
        try {
            this.uid = uid;
            this.token = token;
            // If encryption throws, the trace is printed and the field stays null. That password
            // is then put in the map as null and skipped by the signature.
            this.oldPassword = CipherUtil.encrypt(oldPassword);
            this.newPassword = CipherUtil.encrypt(newPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/user/change_pwd";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        paramsMap.put("old_pwd", oldPassword);
        paramsMap.put("new_pwd", newPassword);
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
