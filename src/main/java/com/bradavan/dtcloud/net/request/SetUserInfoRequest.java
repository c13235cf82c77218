/*
 * Uploads a new avatar for the user to "new/user/set_user_info". getParams() builds the signed uid
 * and token map, and send() is overridden to post it with the file through UploadUtil instead of
 * the Volley queue. Upload results are turned into calls on the same success and error listeners
 * the other requests use, so callers handle both paths alike. The avatar file itself is not part
 * of the signature.
 */
package com.bradavan.dtcloud.net.request;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.util.UploadUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserInfoRequest extends BaseRequest {
    private String uid;
    private String token;
    private String avatarFile;

    public SetUserInfoRequest(String uid, String token, String avatarFile) {
        this.uid = uid;
        this.token = token;
        this.avatarFile = avatarFile;
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/user/set_user_info";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = getCommonParams();
        try {
            paramsMap.put("uid", uid);
            paramsMap.put("token", token);
            String mSign = sign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

    @Override
    public void send() {
        String requestUrl = getPath();
        Map paramsMap = getParams();

        // The listener is registered before upload() is called, so the result of this upload is
        // delivered to it; onStart and onProgress do nothing.
        UploadUtil.getInstance().setUploadListener(new UploadUtil.UploadListener() {
            @Override
            public void onStart(long totalSize) {
            }

            @Override
            public void onProgress(long uploadSize) {

            }

            @Override
            public void onResult(int what, String result) {
                // 1: success, 2: file not found, 4: timeout, other: no connection
                if (1 != what) {
                    // Non-success codes become Volley error types, so callers can test for
                    // TimeoutError or NoConnectionError as with queued requests. For example,
                    // what=4 gives TimeoutError and what=3 gives NoConnectionError.
                    VolleyError volleyError = null;
                    if (what == 2) {
                        volleyError = new VolleyError("File Not Found");
                    } else if (what == 4) {
                        volleyError = new TimeoutError();
                    } else {
                        volleyError = new NoConnectionError();
                    }
                    if (errorListener != null) {
                        errorListener.onErrorResponse(volleyError);
                    }
                } else {
                    try {
                        // A success whose body is not valid JSON is reported through the error
                        // listener, with the JSONException wrapped in a VolleyError.
                        JSONObject jsonObject = new JSONObject(result);
                        if (successListener != null) {
                            successListener.onResponse(jsonObject);
                        }
                    } catch (JSONException e) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(new VolleyError(e));
                        }
                    }
                }
            }
        });
        // The file is sent under the form field "image", next to the signed parameters.
        UploadUtil.getInstance().upload(avatarFile, "image", requestUrl, paramsMap);
    }
}
