/*
 * Models the user-profile answer as BaseResult's errcode and errmsg plus one DataBean of profile
 * fields. Every field is a String, height and weight included, so parsing, units and formats are
 * left to the caller.
 */
package com.bradavan.dtcloud.result;

/**
 * new/user/get_user_info: the fields new/user/set_user_info writes (nickname, sex, birth, height,
 * weight, the uploaded avatar's url) and the account name,
 * {"errcode": 0, "errmsg": "", "data": {"uid": "...", "username": "...", "nickname": "...",
 * "avatar": "...", "sex": "...", "birth": "...", "height": "...", "weight": "..."}}
 */
public class UserInfoResult extends BaseResult {

    /**
     * Stays null when the answer carries no "data" object, so read it only after checking errcode.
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
        private String username;
        private String nickname;
        private String avatar;
        /**
         * sex, birth, height and weight are taken as text exactly as sent; nothing here checks
         * their format, and each stays null when its key is absent.
         */
        private String sex;
        private String birth;
        private String height;
        private String weight;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getBirth() {
            return birth;
        }

        public void setBirth(String birth) {
            this.birth = birth;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public String getWeight() {
            return weight;
        }

        public void setWeight(String weight) {
            this.weight = weight;
        }
    }
}
