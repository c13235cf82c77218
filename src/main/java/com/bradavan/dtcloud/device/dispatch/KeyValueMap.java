/*
 * Does the same k$v&k$v parsing as DeviceResult. getPrimaryValue returns the k1 entry, or null
 * when the data had no k1 pair.
 */
package com.bradavan.dtcloud.device.dispatch;

import java.util.HashMap;

public class KeyValueMap {

    private HashMap<String, String> values = new HashMap<String, String>();

    public static KeyValueMap parse(String data) {

        KeyValueMap deviceKData = new KeyValueMap();

        String[] keyValues = data.split("&");

        for (String keyValue : keyValues) {

            // -1 keeps an empty value ("k6$") as ""
            String[] keyValueArray = keyValue.split("\\$", -1);

            // For a piece such as k8$a$b, only the text between the first and second $ is kept,
            // here a. A later duplicate key overwrites an earlier one.
            deviceKData.put(keyValueArray[0], keyValueArray[1]);
        }

        return deviceKData;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public String getPrimaryValue()
    {
        return values.get("k1");
    }

}
