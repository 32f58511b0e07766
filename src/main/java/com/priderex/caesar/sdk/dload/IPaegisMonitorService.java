package com.priderex.caesar.sdk.dload;

import android.content.Context;

/**
 * Reports the app and the installed apps to the did server.
 */
public interface IPaegisMonitorService {

    void init(String appId, String appKey, String url, Context context);
}
