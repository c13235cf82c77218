package com.bradavan.dtcloud.result;

import java.util.List;

/**
 * device/get_user_device: the user's bound devices, own and shared,
 * {"errcode": 0, "errmsg": "", "data": [{"id": "...", "device_id": "...", "mac": "...",
 * "name": "...", "type": "...", "status": "1"}]}
 * id is the binding's data id (delete, rename, share), device_id the device's (its users),
 * status the remote online state as a number in text.
 */
public class UserDevicesResult extends BaseResult {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String id;
        private String device_id;
        private String mac;
        private String name;
        private String type;
        private String status;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDevice_id() {
            return device_id;
        }

        public void setDevice_id(String device_id) {
            this.device_id = device_id;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
