/*
 * Result of an app version query: on top of the base result fields, it holds one DataBean payload.
 */
package com.bradavan.dtcloud.result;

public class AppVersionResult extends BaseResult {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Payload with an integer update value, a direct download URL, a market URL and a reason text.
     * The field and accessor names keep their underscores exactly (url_direct, url_market), so
     * renaming a field also renames its getter and setter.
     */
    public static class DataBean {
        private int    update;
        private String url_direct;
        private String url_market;
        private String reason;

        public int getUpdate() {
            return update;
        }

        public void setUpdate(int update) {
            this.update = update;
        }

        public String getUrl_direct() {
            return url_direct;
        }

        public void setUrl_direct(String url_direct) {
            this.url_direct = url_direct;
        }

        public String getUrl_market() {
            return url_market;
        }

        public void setUrl_market(String url_market) {
            this.url_market = url_market;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }
}
