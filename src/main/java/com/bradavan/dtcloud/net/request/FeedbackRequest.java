/*
 * Submits user feedback to "new/feedback/user_feedback". Here the whole parameter map is built and
 * signed once in the constructor, and getParams() returns that same map, with its rtime, each
 * time.
 */
package com.bradavan.dtcloud.net.request;

import java.util.Map;

public class FeedbackRequest extends BaseRequest {
    public Map<String, String> params;

    public FeedbackRequest(String uid, String token, String content, String typeId, String contact) {
        params = getCommonParams();
        try {
            params.put("uid", uid);
            params.put("token", token);
            params.put("content", content);
            params.put("type_id", typeId);
            // contact_way is put only when non-null; an empty string would still be sent but left
            // out of the signature by sign().
            if (null != contact) {
                params.put("contact_way", contact);
            }
            String sign = sign(params);
            params.put("sign", sign);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "new/feedback/user_feedback";
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

}
