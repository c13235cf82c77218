/*
 * Queries "new/system/check_update" with only the common parameters, so the signature covers just
 * those fields, including the app version code and rtime.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class CheckUpdateRequest extends BaseRequest {

    public CheckUpdateRequest() {
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/system/check_update";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
