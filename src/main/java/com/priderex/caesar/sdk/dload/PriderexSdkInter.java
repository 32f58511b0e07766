package com.priderex.caesar.sdk.dload;

import android.content.Context;
import android.webkit.WebView;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;

/**
 * The SDK's surface as the host app sees it.
 */
public interface PriderexSdkInter {

    String getVersion();

    void init(Context context, String appId, String appKey, String url, int type);

    void setWebview(PriderexBaseContext priderexBaseContext, WebView webView);

    void getDeviceId(PriderexBaseContext priderexBaseContext, PriderexDidCallback didCallback);

    String getDeviceId();

    String getScore();

    /**
     * Answers through didCallback. The tests expect an empty session id, or one of 128 characters
     * or more, to be refused with status -306 before anything is sent.
     */
    void generateDeviceId(PriderexBaseContext priderexBaseContext, String sessionid, PriderexDidCallback didCallback);

    void destroy();
}
