package com.priderex.caesar.sdk;

import android.content.Context;

/**
 * What an app hands to each SDK call: its context, app id and key, did server URL, tag and session id.
 */
public class PriderexBaseContext {

    private Context context;
    private String appId;
    private String appKey;
    private String didServerUrl;
    private String tag;
    private String sessionId;

    public PriderexBaseContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDidServerUrl() {
        return didServerUrl;
    }

    public void setDidServerUrl(String didServerUrl) {
        this.didServerUrl = didServerUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
