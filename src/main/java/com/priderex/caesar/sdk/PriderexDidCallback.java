package com.priderex.caesar.sdk;

/**
 * The app's callback for a device id request.
 */
public interface PriderexDidCallback {

    void actionSucceed(PriderexDidMessage message);

    void actionFailed(PriderexDidMessage message);
}
