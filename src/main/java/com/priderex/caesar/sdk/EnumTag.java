package com.priderex.caesar.sdk;

/**
 * The scene a device id is asked for; the SDK compares tags by {@link #toString()}.
 */
public enum EnumTag {
    REGISTER,
    LOGIN,
    PAYMENT,
    OTHERS
}
