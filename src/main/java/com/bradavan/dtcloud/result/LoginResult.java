/*
 * Holds a login answer: BaseResult's errcode and errmsg plus a data object with the uid and token
 * as text; RegisterResult extends it, so both answers share this DataBean.
 */
package com.bradavan.dtcloud.result;

/**
 * new/user/login and new/user/third_login:
 * {"errcode": 0, "errmsg": "", "data": {"uid": "...", "token": "..."}}
 */
public class LoginResult extends BaseResult {

    /**
     * Null when the answer has no "data" object, so check errcode before reading it.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String uid;
        private String token;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
