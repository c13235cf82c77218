package com.bradavan.dtcloud.device.link.easylink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of the AP-mode config POST: the Wi-Fi credentials the device is to join,
 * as {"ssid": ..., "password": ...}.
 */
public class ApRequestBuilder {

    private String ssid;
    private String password;

    public ApRequestBuilder(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public JSONObject build() {
        JSONObject body = new JSONObject();
        try {
            body.put("ssid", ssid);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
