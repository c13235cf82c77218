/*
 * Logs in with a third-party openid through "new/user/third_login". Instead of calling
 * getCommonParams(), it builds the same common keys itself, taking productId and enterprise_id
 * from AppConfig constants rather than DtCloudManager.
 */
package com.bradavan.dtcloud.net.request;

import com.bradavan.dtcloud.config.AppConfig;
import com.bradavan.dtcloud.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ThirdLoginRequest extends BaseRequest {

    private String openid;
    private String type;

    public ThirdLoginRequest(String openid, String type) {
        try {
            this.openid = openid;
            this.type = type;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/user/third_login";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();
        String mac = getMac();
        String version = getVersion();
        String rtime = System.currentTimeMillis() + "";
        paramsMap.put("productId", AppConfig.PRODUCT_ID);
        paramsMap.put("mac", mac);
        paramsMap.put("version", version);
        paramsMap.put("rtime", rtime);
        paramsMap.put("platform", "1");
        paramsMap.put("enterprise_id", AppConfig.ENTERPRISE_ID);
        paramsMap.put("enterprise_pid", "0");
        // openid and type are added only when StringUtil.isEmpty reports them non-empty, so absent
        // values appear neither in the map nor in the signature.
        if (!StringUtil.isEmpty(openid)) {
            paramsMap.put("openid", openid);
        }
        if (!StringUtil.isEmpty(type)) {
            paramsMap.put("type", type);
        }
        String mSign = sign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }
}
