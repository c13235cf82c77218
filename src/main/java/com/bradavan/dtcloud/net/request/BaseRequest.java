/*
 * Base for signed HTTP calls to the cloud service. Each subclass supplies an endpoint path and a
 * parameter map, and send() wraps them with the stored listeners in a DtJsonRequest queued on
 * DtVolley's request queue. Subclasses usually start from getCommonParams(), add their own fields,
 * then call sign() last and store the digest under "sign". The base URL is either the test or the
 * formal address, chosen by DtCloudManager. Listeners must be set before send(), because send()
 * reads them when it builds the request.
 */
package com.bradavan.dtcloud.net.request;

import android.text.TextUtils;

import com.android.volley.Response;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.util.AppUtil;
import com.bradavan.dtcloud.util.DigestUtil;
import com.bradavan.dtcloud.util.NetworkUtil;
import com.bradavan.dtcloud.volley.DtJsonRequest;
import com.bradavan.dtcloud.volley.DtVolley;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseRequest {

    public DtJsonRequest request;

    public Response.Listener<JSONObject> successListener;
    public Response.ErrorListener errorListener;

    /**
     * Orders parameter keys for sign() by String.compareTo, so keys sort by character code, e.g.
     * "enterprise_id" before "mac" before "uid"; the casts assume every key is a String.
     */
    protected Comparator comparator = new Comparator() {
        public int compareKeys(String cmp1, String cmp2) {
            return cmp1.compareTo(cmp2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareKeys((String) o1, (String) o2);
        }
    };

    /**
     * 执行http请求
     */
    public void send() {
        // getPath() and getParams() run here, at send time, so rtime and the signature reflect
        // this moment; any exception from them is printed and nothing is queued.
        try {
            final String url = getPath();
            final Map paramsMap = getParams();
            request = new DtJsonRequest(url, paramsMap, successListener, errorListener);
            DtVolley.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getBaseUrl() {
        if (DtCloudManager.isTestEnvironment()) {
            return DtCloudManager.getUrlTest();
        }
        return DtCloudManager.getUrlFormal();
    }

    /**
     * 返回URL
     */
    protected abstract String getPath();


    protected abstract Map<String, String> getParams();


    public void setSuccessListener(Response.Listener<JSONObject> successListener) {
        this.successListener = successListener;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public Map<String, String> getCommonParams() {
        Map<String, String> paramsMap = new HashMap<>();
        String mac = getMac();
        String version = getVersion();
        String rtime = System.currentTimeMillis() + "";
        paramsMap.put("productId", DtCloudManager.getAppId());
        paramsMap.put("mac", mac);
        paramsMap.put("version", version);
        paramsMap.put("rtime", rtime);
        paramsMap.put("platform", "1");
        paramsMap.put("enterprise_id", DtCloudManager.getmEnterpriseId());
        paramsMap.put("enterprise_pid", "0");
        return paramsMap;
    }

    /**
     * Builds the string to digest from the entries with non-empty values, in sorted key order,
     * e.g. {b=2, a=1, c=""} gives "a=1&b=2&key=" followed by the app sign. It must run before
     * "sign" is put in the map, or that entry would be included.
     */
    protected String sign(Map<String, String> map) {
        StringBuilder sign = new StringBuilder();

        String[] keys = map.keySet().toArray(new String[]{});
        Arrays.sort(keys, comparator);

        int number = 0;

        //字典序生成器
        for (String key : keys) {
            if (!TextUtils.isEmpty(map.get(key))) {
                if (number > 0) {
                    sign.append("&");
                }
                sign.append(key + "=" + map.get(key));
                ++number;
            }
        }
        // The app sign is appended even when no entry was written, which then yields a string
        // starting with "&key=".
        sign.append("&key=" + DtCloudManager.getAppSign());
        return DigestUtil.digest(sign.toString());
    }

    protected String getMac() {
        return NetworkUtil.getMacAddress();
    }

    protected String getVersion() {
        return AppUtil.getVersionCode(DtCloudManager.getApplicationContex()) + "";
    }
}
