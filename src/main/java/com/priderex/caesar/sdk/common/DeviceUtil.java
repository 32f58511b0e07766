package com.priderex.caesar.sdk.common;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the device's system properties.
 */
public class DeviceUtil {

    /**
     * The system property's value, or "" when it can't be read.
     */
    public static String getProp(Context context, String key) {
        try {
            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
