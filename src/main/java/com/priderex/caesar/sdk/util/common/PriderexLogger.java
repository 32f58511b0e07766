package com.priderex.caesar.sdk.util.common;

import android.util.Log;

import com.priderex.caesar.sdk.common.Constants;

/**
 * The SDK's log: {@link #neccesary(String)} always writes, the other forms only with
 * {@link Constants#DEBUG_FLAG}.
 */
public class PriderexLogger {

    private static final String TAG = "PriderexLog";

    /**
     * One static mark shared by all callers, starting at class load. eCreatenew and each
     * timeConsumeStat move it.
     */
    private static long lastMark = System.currentTimeMillis();

    /**
     * Logged at info level whether DEBUG_FLAG is on or off.
     */
    public static void neccesary(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (Constants.DEBUG_FLAG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Constants.DEBUG_FLAG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (Constants.DEBUG_FLAG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (Constants.DEBUG_FLAG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Constants.DEBUG_FLAG) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Logs a fresh start of a traced call under both tags.
     */
    public static void eCreatenew(String tag, String msg) {
        lastMark = System.currentTimeMillis();
        e(tag, msg);
    }

    /**
     * Logs the milliseconds since the previous mark and sets a new one.
     */
    public static void timeConsumeStat(String step) {
        // With a mark at 1000 and now at 1250, this logs "step cost 250ms". The mark moves even
        // when DEBUG_FLAG is off and nothing is logged.
        long now = System.currentTimeMillis();
        d(TAG, step + " cost " + (now - lastMark) + "ms");
        lastMark = now;
    }
}
