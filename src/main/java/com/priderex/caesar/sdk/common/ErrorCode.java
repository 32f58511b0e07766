package com.priderex.caesar.sdk.common;

/**
 * The status codes the SDK reports to its callbacks.
 */
public interface ErrorCode {

    public int CODE_SUCCESS = 0;
    public int CODE_BUSY = 101;
    public int CODE_TAG_ERROR = 103;
    public int CODE_APPID_ILLEGAL = 104;
    public int CODE_NETWORK_ERROR = 105;
    public int CODE_URL_INVALID = 107;
    public int CODE_DATA_FORMAT_ERROR = 108;
    public int CODE_TIMEOUT = 109;
    public int CODE_SESSIONID_ERROR = -306;
}
