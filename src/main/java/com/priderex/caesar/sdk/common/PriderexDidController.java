package com.priderex.caesar.sdk.common;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sends the device id requests to the did server, and keeps the tid and the Wi-Fi scan ("mac")
 * receiver whose BSSIDs go into them.
 */
public class PriderexDidController extends EGISSDKBaseController {

    private static final String PATH_ASYNC = "/rest/device/deviceId/asyn/flatten";
    private static final String PATH_SYNC = "/rest/device/deviceId/sync/flatten";
    private static final String PATH_FAST = "/rest/device/deviceId/fast";

    public static String HOST_URL = "https://pws.service-a.example/did";

    /**
     * 1 for the async device id, 2 for the sync one; set by init.
     */
    public static int versionType = 2;

    private static PriderexDidController instance;

    private PriderexBaseContext baseContext;
    private String tid;
    private BroadcastReceiver macReceiver;
    private Context macContext;
    private final Set<String> bssids = new LinkedHashSet<String>();

    public static synchronized PriderexDidController getInstance() {
        if (instance == null) {
            instance = new PriderexDidController();
        }
        return instance;
    }

    public PriderexBaseContext getBaseContext() {
        return baseContext;
    }

    public void generateTid() {
        tid = StringUtil.generateMixString(32);
    }

    public String getTid() {
        return tid;
    }

    /**
     * The plain request for the type; with quick, the fast request goes out first as well, and
     * the listener hears both replies.
     */
    public void getDeviceId(PriderexBaseContext priderexBaseContext, boolean quick, ObtainListener listener, int type) {
        this.baseContext = priderexBaseContext;
        Handler handler = replyHandler(listener);
        if (quick) {
            send(priderexBaseContext, HOST_URL + PATH_FAST, handler, true, type);
        }
        send(priderexBaseContext, HOST_URL + (type == 1 ? PATH_ASYNC : PATH_SYNC), handler, false, type);
    }

    /**
     * The fast request alone: the server answers it from the stored uuid.
     */
    public void getDeviceIdFastMake(PriderexBaseContext priderexBaseContext, ObtainListener listener, int type) {
        this.baseContext = priderexBaseContext;
        send(priderexBaseContext, HOST_URL + PATH_FAST, replyHandler(listener), true, type);
    }

    private void send(PriderexBaseContext ctx, String url, Handler handler, boolean fast, int type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(Constants.APPLICATION_ID, "app");
        if (!TextUtils.isEmpty(ctx.getSessionId())) {
            params.put(Constants.SESSION_ID, ctx.getSessionId());
        }
        synchronized (bssids) {
            params.put(InforEntity.KEY_WIFI_LIST, TextUtils.join(",", bssids));
        }
        new Thread(new SendRequestRunnable(ctx.getAppId(), ctx.getAppKey(), ctx.getContext(), url, params,
                Constants.REQUEST_POST, handler, Constants.BUNDLEKEY, fast, ctx.getTag(), type)).start();
    }

    /**
     * Registers the mac receiver, once, until unregisterReceiver releases it.
     */
    public synchronized void registerReceiver(Context context) {
        if (macReceiver != null) {
            return;
        }
        macContext = context.getApplicationContext();
        macReceiver = new BroadcastReceiver() {
            @SuppressLint("MissingPermission")
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    synchronized (bssids) {
                        for (ScanResult result : wifiManager.getScanResults()) {
                            bssids.add(result.BSSID);
                        }
                    }
                } catch (Exception e) {
                    // no Wi-Fi, or no permission for its scan results
                }
            }
        };
        macContext.registerReceiver(macReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public synchronized void unregisterReceiver() {
        if (macReceiver != null) {
            macContext.unregisterReceiver(macReceiver);
            macReceiver = null;
        }
    }

    /**
     * Lets the page in the WebView read the stored device id as window.priderexDid.getDeviceId().
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setWebview(PriderexBaseContext priderexBaseContext, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new DidJsInterface(priderexBaseContext.getContext()), "priderexDid");
    }

    public static class DidJsInterface {

        private final Context context;

        DidJsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getDeviceId() {
            String deviceId = StringUtil.getDeviceId(context, versionType);
            return deviceId == null ? "" : deviceId;
        }
    }
}
