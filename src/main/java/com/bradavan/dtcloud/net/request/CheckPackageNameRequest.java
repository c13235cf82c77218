/*
 * Asks the "product/check_package_name" endpoint about a package name, sent as "package_name" with
 * the common parameters; it is covered by the signature unless it is null or empty.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class CheckPackageNameRequest extends BaseRequest {
    private String packageName;

    public CheckPackageNameRequest(String packageName) {
        try {
            this.packageName = packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "product/check_package_name";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        paramsMap.put("package_name", packageName);
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
