/*
 * Models the answer listing a device's timers as BaseResult's errcode and errmsg plus a list of
 * timer rows, one DataBean for each element of the "data" array. Every timer value is kept as
 * text, so times, day sets and on/off flags are parsed by whoever reads them. The Gson annotation
 * ties the one JSON key that cannot be a Java name to its field.
 */
package com.bradavan.dtcloud.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * new/timer/get_list: the timers of one device, with the keys new/timer/save takes and the
 * state new/timer/set_switch sets,
 * {"errcode": 0, "errmsg": "", "data": [{"id": "...", "type": "...", "device_mac": "...",
 * "openTime": "...", "openSwitch": "...", "closeTime": "...", "closeSwitch": "...",
 * "days": "...", "switch": "1"}]}
 */
public class DeviceTimersResult extends BaseResult {

    /**
     * Stays null when the answer has no "data" key, while an empty JSON array gives an empty list,
     * so callers should check both.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One timer row; the strings are not checked here, so an on state is compared as text, for
     * example "1".equals(getSwitchState()).
     */
    public static class DataBean {
        private String id;
        private String type;
        private String device_mac;
        private String openTime;
        private String openSwitch;
        private String closeTime;
        private String closeSwitch;
        private String days;
        /**
         * "switch" is a Java keyword and cannot name a field, so this binds the JSON key to
         * switchState; the getter and setter follow the field name, not the key.
         */
        @SerializedName("switch")
        private String switchState;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDevice_mac() {
            return device_mac;
        }

        public void setDevice_mac(String device_mac) {
            this.device_mac = device_mac;
        }

        public String getOpenTime() {
            return openTime;
        }

        public void setOpenTime(String openTime) {
            this.openTime = openTime;
        }

        public String getOpenSwitch() {
            return openSwitch;
        }

        public void setOpenSwitch(String openSwitch) {
            this.openSwitch = openSwitch;
        }

        public String getCloseTime() {
            return closeTime;
        }

        public void setCloseTime(String closeTime) {
            this.closeTime = closeTime;
        }

        public String getCloseSwitch() {
            return closeSwitch;
        }

        public void setCloseSwitch(String closeSwitch) {
            this.closeSwitch = closeSwitch;
        }

        public String getDays() {
            return days;
        }

        public void setDays(String days) {
            this.days = days;
        }

        public String getSwitchState() {
            return switchState;
        }

        public void setSwitchState(String switchState) {
            this.switchState = switchState;
        }
    }
}
