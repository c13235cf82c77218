/*
 * Builds the signed request that edits the user's profile at "new/user/set_user_info". uid and
 * token are always sent, and each profile field is added only when it is non-null, so a caller can
 * update just some fields by passing null for the rest.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class UserInfoRequest extends BaseRequest {

    private String uid;
    private String token;
    private String nickName;
    private String sex;
    private String birthday;
    private String height;
    private String weight;


    /**
     * 编辑个人信息
     */
    public UserInfoRequest(String uid, String token, String nickName, String sex, String birthday, String height, String weight) {
        try {
            this.uid = uid;
            this.token = token;
            this.nickName = nickName;
            this.sex = sex;
            this.birthday = birthday;
            this.height = height;
            this.weight = weight;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/user/set_user_info";
    }

    /**
     * 只提交非空的个人信息字段, 所有参数都参与签名
     */
    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();

        paramsMap.put("uid", uid);
        paramsMap.put("token", token);
        // A null field is left out of the map, so it is neither sent nor signed; an empty string
        // is still sent. Note the key renames: nickName goes out as "nickname" and birthday as
        // "birth".
        if (null != nickName) {
            paramsMap.put("nickname", nickName);
        }
        if (null != sex) {
            paramsMap.put("sex", sex);
        }
        if (null != birthday) {
            paramsMap.put("birth", birthday);
        }
        if (null != height) {
            paramsMap.put("height", height);
        }
        if (null != weight) {
            paramsMap.put("weight", weight);
        }

        // Signing happens after the optional fields are added, so the signature changes with
        // whichever subset is present, for example uid, token and weight only.
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }
}
