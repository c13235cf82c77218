/*
 * Parses device text of the form k0$4&k6$user into a key-to-value map. Pairs are split on & and
 * each key is split from its value on $.
 */
package com.bradavan.dtcloud.device.dispatch;

import java.util.HashMap;

public class DeviceResult {

    private HashMap<String, String> values = new HashMap<String, String>();

    public static DeviceResult parse(String data) {

        DeviceResult deviceResult = new DeviceResult();

        // Example: k0$4&k6$ gives {k0=4, k6=""}. A piece with no $ throws when index 1 is read. A
        // repeated key keeps its last value.
        String[] keyValues = data.split("&");

        for (String keyValue : keyValues) {

            // -1 keeps an empty value ("k6$") as ""
            String[] keyValueArray = keyValue.split("\\$", -1);

            if (keyValueArray[0].equals("k1")) {
                keyValueArray[1] = keyValueArray[1];
            }

            deviceResult.put(keyValueArray[0], keyValueArray[1]);
        }

        return deviceResult;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

}
