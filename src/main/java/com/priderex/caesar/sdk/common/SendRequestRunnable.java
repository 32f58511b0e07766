package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priderex.caesar.sdk.util.SignUtils;
import com.priderex.caesar.sdk.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signed device id request to the did server. The device facts and the record are read when
 * it is made, and the record is written on the handler's thread, so that the record is only used
 * from one thread; run() posts the request and sends the handler the reply text under bundleKey.
 */
public class SendRequestRunnable implements Runnable, Constants {

    private final String appId;
    private final String appKey;
    private final Context context;
    private final String url;
    private final Map<String, String> params;
    private final String method;
    private final Handler handler;
    private final String bundleKey;
    private final boolean fast;
    private final String tag;
    private final int type;
    private final Map<String, String> facts;
    private final String changeList;
    private final String uuid;

    public SendRequestRunnable(String appId, String appKey, Context context, String url, Map<String, String> params,
                               String method, Handler handler, String bundleKey, boolean fast, String tag, int type) {
        this.appId = appId;
        this.appKey = appKey;
        this.context = context;
        this.url = url;
        this.params = params;
        this.method = method;
        this.handler = handler;
        this.bundleKey = bundleKey;
        this.fast = fast;
        this.tag = tag;
        this.type = type;
        this.facts = HmMobileClientStub.getInstant(context).getInfoMapLocal();
        this.changeList = InfoCollecter.getKeyParams(context, new HashMap<String, String>(facts), type);
        this.uuid = StringUtil.getUuid(context, type);
    }

    @Override
    public void run() {
        Map<String, String> form = new HashMap<String, String>(facts);
        form.putAll(params);
        form.put(InforEntity.KEY_CHANGE_LIST, changeList);
        form.put(InforEntity.KEY_TAG, tag);
        form.put("tid", PriderexDidController.getInstance().getTid());
        form.put(UUID, uuid);
        form.put(InforEntity.KEY_APP_TYPE, String.valueOf(type));

        String reply;
        try {
            reply = new String(post(url, method, SignUtils.signParams(form, appId, appKey)), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(reply);
            if (json.optInt(KEY_CODE, -1) == CODE_SUCCESS) {
                final Map<String, String> save = new HashMap<String, String>(facts);
                save.put(InforEntity.KEY_APP_TYPE, String.valueOf(type));
                save.put(DEVICE_ID, json.getString(DEVICE_ID));
                save.put(REP_SCORE, json.getString(REP_SCORE));
                save.put(UUID, json.optString(UUID, uuid == null ? "" : uuid));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InfoCollecter.saveStoredValue(context, save, type);
                    }
                });
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            reply = error(CODE_URL_INVALID, "The URL is invalid");
        } catch (SocketTimeoutException e) {
            reply = error(CODE_TIMEOUT, "Network time out");
        } catch (IOException e) {
            reply = error(CODE_NETWORK_ERROR, "Network is not available");
        } catch (JSONException e) {
            reply = error(CODE_DATA_FORMAT_ERROR, "Data format error");
        }

        Message msg = new Message();
        msg.what = fast ? MESSAGE_FAST_MAKE_FINISHED : MESSAGE_MAKE_FINISHED;
        Bundle bundle = new Bundle();
        bundle.putString(bundleKey, reply);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put(KEY_CODE, code).put(KEY_MESSAGE, message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the form, url-encoded, by the method ("post" or "get") and gives back the reply's body.
     */
    static byte[] post(String url, String method, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        boolean isGet = REQUEST_GET.equalsIgnoreCase(method);
        HttpURLConnection conn = (HttpURLConnection) new URL(isGet ? url + "?" + body : url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUTINTERVAL);
            conn.setReadTimeout(TIMEOUTINTERVAL);
            conn.setRequestMethod(method.toUpperCase(Locale.US));
            if (!isGet) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while (is != null && (len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
