/*
 * A Volley request that sends its params by POST and hands the answer, parsed as a JSON object, to
 * the listener. The constructor copies the params into a map of its own, which Volley reads
 * through getParams when it builds the body. parseNetworkResponse turns the raw bytes into either
 * a success or a ParseError, and Volley delivers a success to deliverResponse.
 */
package com.bradavan.dtcloud.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the params as an application/x-www-form-urlencoded form and parses the answer as one JSON
 * object. Params with a null value are left out of the form. Answers are never cached.
 */
public class DtJsonRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public DtJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        // A copy of its own, so later changes to the caller's map do not change what is sent.
        this.params = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    this.params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        this.listener = listener;
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and UTF-8 is used when it names
            // none. A body that is not a JSON object, such as an array, ends in the catch and goes
            // to the error listener as a ParseError.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener is allowed; the answer is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
