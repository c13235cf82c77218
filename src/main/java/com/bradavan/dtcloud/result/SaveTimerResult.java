package com.bradavan.dtcloud.result;

/**
 * new/timer/save: the id of the timer added or changed,
 * {"errcode": 0, "errmsg": "", "data": {"id": "..."}}
 */
public class SaveTimerResult extends BaseResult {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
