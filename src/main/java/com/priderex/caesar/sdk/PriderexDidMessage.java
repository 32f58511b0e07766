package com.priderex.caesar.sdk;

/**
 * The status and message a {@link PriderexDidCallback} receives.
 */
public class PriderexDidMessage {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
