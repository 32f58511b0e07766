package com.priderex.caesar.sdk.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.common.AppInfoProvider;
import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.dload.IPaegisMonitorService;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports this app and the installed apps, with the device id, to the did server.
 */
public class MonitorService implements IPaegisMonitorService {

    public static final String PATH_REPORT = "/rest/monitor/report";

    @Override
    public void init(String appId, String appKey, String url, Context context) {
        // A null or empty url falls back to the controller's default host.
        String host = TextUtils.isEmpty(url) ? PriderexDidController.HOST_URL : url;
        AppInfoProvider appInfoProvider = new AppInfoProvider(context);

        Map<String, String> params = new HashMap<String, String>();
        String deviceId = StringUtil.getDeviceId(context, PriderexDidController.versionType);
        // A device id that isn't stored yet is sent as an empty field, not left out.
        params.put(Constants.DEVICEID, deviceId == null ? "" : deviceId);
        params.put(Constants.CURRENTAPPINFO, appInfoProvider.getApp(context.getPackageName()).toString());
        params.put(Constants.APP_LIST, appInfoProvider.getJSONArray4Monitor(appInfoProvider.getAllApps()).toString());

        // Method 1 is Volley's POST, so the params go out as a form body.
        FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, 1, host + PATH_REPORT, params,
                new HashMap<String, String>(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                PriderexLogger.d("monitor report response:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PriderexLogger.d("monitor report error:" + error);
            }
        });
        // Signed, so the form gains appId, timestamp and signature fields when Volley reads it.
        req.setNeedAuth(true);
        // Queued asynchronously. init returns before the report is sent, and the reply or error is
        // only logged.
        HmMobileClientStub.getInstant(context).getRequestQueue(context).add(req);
    }
}
