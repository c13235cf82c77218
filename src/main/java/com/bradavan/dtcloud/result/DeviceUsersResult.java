package com.bradavan.dtcloud.result;

import java.util.List;

/**
 * device/get_device_bind_user (and device/share): the users bound to a device,
 * {"errcode": 0, "errmsg": "", "data": [{"uid": "...", "username": "...", "nickname": "...",
 * "avatar": "...", "is_admin": 1}]}
 * is_admin is 1 for the user who bound the device, 0 for those it was shared with.
 */
public class DeviceUsersResult extends BaseResult {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String uid;
        private String username;
        private String nickname;
        private String avatar;
        private int    is_admin;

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

        public int getIs_admin() {
            return is_admin;
        }

        public void setIs_admin(int is_admin) {
            this.is_admin = is_admin;
        }
    }
}
