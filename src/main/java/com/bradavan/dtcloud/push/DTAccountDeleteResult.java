/*
 * Turns a key-value reply string into the outcome of an account delete, reading the status from
 * "k7" only when "k0" marks the expected reply.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.device.dispatch.KeyValueMap;

public class DTAccountDeleteResult {

    private String result;

    public static DTAccountDeleteResult instance(String data) {
        KeyValueMap kData = KeyValueMap.parse(data);
        DTAccountDeleteResult result = new DTAccountDeleteResult();
        String k0 = kData.get("k0");
        // k0 must equal "5" exactly; a missing or different k0 yields "-1" instead of the k7
        // value.
        if (k0 == null  || (false == k0.equals("5"))) {
            result.result = "-1";
        }
        else {
            result.result = kData.get("k7");
        }
        return result;
    }

    public String getResult() {
        return result;
    }
}
