/*
 * Reacts to connectivity broadcasts by starting a device-id request whenever an active, available
 * network is reported and PriderexDidController holds a base context. Before the request it calls
 * generateTid on the controller. A new thread then posts the session id to the device-id endpoint,
 * and the response goes to the Handler built from the constructor's callback. Each request started
 * raises a counter that getTimes reads. Any exception in onReceive is caught and printed, so a
 * broadcast never fails out of the receiver.
 */
package com.priderex.caesar.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.common.SendRequestRunnable;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 监听网络变化广播接收器
 *
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    /**
     * Number of requests this instance has started; it is never reset.
     */
    private int times = 0;
    private Handler handler = null;
    public NetworkBroadcastReceiver(Handler.Callback callback){
        // Bound to the constructing thread's Looper, so the request's response reaches the
        // callback on that thread.
        handler = new Handler(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conn != null) {
                    NetworkInfo netInfo = conn.getActiveNetworkInfo();
                    // A null or unavailable network, as on a disconnect, starts no request.
                    if (netInfo != null && netInfo.isAvailable()) {
                        PriderexLogger.i("networkbroadcastreceiver", "network change");
                        PriderexBaseContext baseContext = PriderexDidController.getInstance().getBaseContext();
                        // Without a base context from the controller there is no app id, key or
                        // session to send, so nothing happens.
                        if (baseContext!=null){
                            PriderexDidController.getInstance().generateTid();

                            Map<String, String> requestParams = new HashMap<String, String>();
                            requestParams.put("applicationId", "app");
                            requestParams.put("sessionId", baseContext.getSessionId());

                            SendRequestRunnable srr = new SendRequestRunnable(baseContext.getAppId(), baseContext.getAppKey(),
                                    baseContext.getContext(), PriderexDidController.HOST_URL+ "/rest/device/deviceId/asyn/flatten", requestParams,
                                    "post", handler, "responseStr",false, baseContext.getTag(),
                                    1);

                            // The request runs off the broadcast thread so the network call does
                            // not block onReceive.
                            new Thread(srr).start();
                            // Counted when the thread starts, not when the request succeeds.
                            times++;
                        }
                    }

                    int netStatue = netInfo != null ? netInfo.getType() : -1;
                    switch (netStatue) {
                        case ConnectivityManager.TYPE_MOBILE://gprs
                            break;
                        case ConnectivityManager.TYPE_WIFI://wifi
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTimes(){
        return times;
    }
}
