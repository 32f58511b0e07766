package com.priderex.caesar.sdk.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.priderex.caesar.sdk.util.SignUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Volley request that sends a form and reads a JSON object back; with setNeedAuth(true) the
 * form is signed with the app key.
 */
public class FormRequestWithJSONResult extends Request<JSONObject> {

    private final String appId;
    private final String appKey;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<JSONObject> listener;
    private boolean needAuth;

    public FormRequestWithJSONResult(String appId, String appKey, int method, String url, Map<String, String> params,
                                     Map<String, String> headers, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.appId = appId;
        this.appKey = appKey;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    @Override
    protected Map<String, String> getParams() {
        // A fresh copy on each call, so signing never writes into the caller's map. Null values
        // become "" and are signed as "name=".
        Map<String, String> form = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        // Volley may read the params more than once, and each read signs again with a new
        // timestamp.
        return needAuth ? SignUtils.signParams(form, appId, appKey) : form;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The caller's map is returned as given, in place of Volley's default empty headers.
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Charset comes from the Content-Type header, or UTF-8 when the header names none.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // A body that isn't a JSON object, such as an array, reaches the error listener as a
            // ParseError.
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
