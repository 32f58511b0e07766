package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.priderex.caesar.sdk.common.InfoCollecter;

import java.security.SecureRandom;

/**
 * The SDK's preferences, random strings and reads of the device store.
 */
public class StringUtil {

    private static final String PREFS_NAME = "priderex_sdk";
    /**
     * 62 characters, each picked uniformly by SecureRandom, so a 16-character string has 62^16
     * possibilities.
     */
    private static final String MIX_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void setParam(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously and blocks the calling thread until the value is stored.
        sp.edit().putString(key, value).commit();
    }

    /**
     * The stored value of the key, or defaultValue when nothing is stored under it.
     */
    public static Object getParam(Context context, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Read through getAll(), so a value of any stored type comes back as it is. The caller
        // casts it.
        Object value = sp.getAll().get(key);
        return value == null ? defaultValue : value;
    }

    public static String generateMixString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(MIX_CHARS.charAt(RANDOM.nextInt(MIX_CHARS.length())));
        }
        return sb.toString();
    }

    public static String getDeviceId(Context context, int type) {
        return InfoCollecter.getStoredValue(context, InfoCollecter.KEY_DEVICE_ID, type);
    }

    public static String getUuid(Context context, int type) {
        return InfoCollecter.getStoredValue(context, InfoCollecter.KEY_UUID, type);
    }

    /**
     * {1, 2, 3} with ',' gives "1,2,3". A null element prints as "null".
     */
    public static String idJoin(Long[] ids, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(ids[i]);
        }
        return sb.toString();
    }
}
