/*
 * Parses a key-value reply into a result code from "k7" and a list of accounts from the
 * comma-separated "k8".
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.device.dispatch.KeyValueMap;

public class DTAccountListResult {

    private String result;
    private String[] accounts;

    public static DTAccountListResult instance(String data) {
        KeyValueMap kData = KeyValueMap.parse(data);
        DTAccountListResult result = new DTAccountListResult();
        String accountData = kData.get("k8");
        // Without k8 the accounts array stays null. With "a,b,c" it becomes three entries;
        // trailing empty strings are dropped by String.split.
        if (accountData != null) {
            result.accounts = accountData.split(",");
        }
        result.result = kData.get("k7");
        return result;
    }

    public String getResult() {
        return result;
    }

    public String[] getAccounts() {
        return accounts;
    }
}
