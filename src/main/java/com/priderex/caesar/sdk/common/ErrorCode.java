package com.priderex.caesar.sdk.common;

/**
 * The status codes the SDK's requests report to its callbacks.
 */
public interface ErrorCode {

    public int CODE_SUCCESS = 0;
    public int CODE_NETWORK_ERROR = 105;
    public int CODE_URL_INVALID = 107;
    public int CODE_DATA_FORMAT_ERROR = 108;
    public int CODE_TIMEOUT = 109;
}
