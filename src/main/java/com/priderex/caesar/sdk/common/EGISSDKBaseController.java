package com.priderex.caesar.sdk.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the did server's replies into calls of an {@link ObtainListener}.
 */
public class EGISSDKBaseController {

    public interface ObtainListener {

        void obtainSucceed(String message);

        void obtainFailed(int status, String message);
    }

    /**
     * A handler on the calling thread (the main thread for one without a looper) that hands each
     * reply a SendRequestRunnable sends it to the listener: the reply's text on code 0, else the
     * code and its message.
     */
    protected Handler replyHandler(final ObtainListener listener) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        return new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String reply = msg.getData().getString(Constants.BUNDLEKEY);
                try {
                    JSONObject json = new JSONObject(reply);
                    int code = json.getInt(Constants.KEY_CODE);
                    if (code == Constants.CODE_SUCCESS) {
                        listener.obtainSucceed(reply);
                    } else {
                        listener.obtainFailed(code, json.optString(Constants.KEY_MESSAGE));
                    }
                } catch (JSONException e) {
                    listener.obtainFailed(Constants.CODE_DATA_FORMAT_ERROR, "Data format error");
                }
                return true;
            }
        });
    }
}
