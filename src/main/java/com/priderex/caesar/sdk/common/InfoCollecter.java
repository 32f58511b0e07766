/*
 * Gives static access to values kept by AccessStrategy: reads, writes, first-install checks and
 * key-parameter building all forward to it with the caller's strategy code. Both save methods go
 * through only when READ_EXTERNAL_STORAGE is granted to this process. Separately, two instance
 * methods keep a random device token in a private SharedPreferences file. getDeviceToken creates
 * the token on first read, and clearDeviceToken wipes it so the next read makes a new one.
 */
package com.priderex.caesar.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InfoCollecter {
    public static final String KEY_PARAMETER_VERSION = "parameter_version";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_TIME_SAVE_DID = "time_save_did";
    public static final String KEY_UUID = "uuid";
    /**
     * Serves both as the preferences file name and as the key inside that file.
     */
    private static String DEVICE_TOKEN = "deviceToken";
    public static final String PARAMETER_VERSION = "2.2";
    /**
     * 通过SDK自定义的存储方式 获取存储的值
     */
    public static String getStoredValue(Context context, final String key, final int strategy) {
        return AccessStrategy.getStoredValue(context, key, strategy);
    }

    public static Map<String, String> getStoredValue(Context context, List<String> list, final int strategy) {
        return AccessStrategy.getStoredValue(context, list, strategy);
    }

    public static void saveStoredValue(
            final Context context, final String value, final String key, final int strategy) {
        // When the permission is not granted the write is skipped with no error or return value,
        // so callers cannot tell whether it happened.
        int permission = context.checkPermission("android.permission.READ_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            AccessStrategy.saveStoredValue(context, value, key, strategy);
        }
    }

    public static void saveStoredValue(Context context, Map<String, String> list, final int strategy) {
        // Same permission gate as the single-value save, applied to the whole map at once.
        int permission = context.checkPermission("android.permission.READ_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            AccessStrategy.saveStoredValue(context, list, strategy);
        }
    }

    public static boolean isFirstInstalled(Context context, int strategy) {
        return AccessStrategy.isFirstInstalled(context, strategy);
    }

    public static String getKeyParams(Context ctx, Map<String, String> nowValues, int strategy) {
        return AccessStrategy.getKeyParams(ctx, nowValues, strategy);
    }

    public static JSONObject getKeyParamsJSON(Context ctx, Map<String, String> nowValues, int strategy) {
        return AccessStrategy.getKeyParamsJSON(ctx, nowValues, strategy);
    }

    /**
     * 获取 Key 信息
     */
    public static Map<String, String> getKeyInfo(Context ctx) {
        return AccessStrategy.getKeyInfo(ctx);
    }

    /**
     * 获得设备token，首次生成后保存在SharedPreferences中
     */
    @SuppressLint("DefaultLocale")
    public String getDeviceToken(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_TOKEN, Context.MODE_PRIVATE);
        // The empty-string default means a missing key and a stored empty value both lead to a new
        // token being generated.
        String result = sharedPreferences.getString(DEVICE_TOKEN, "");
        if ("".equals(result)) {
            result = UUID.randomUUID().toString();
            // Cuts the four hyphens out of the 36-character UUID text, leaving 32 hex characters:
            // "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567e89b12d3a456426614174000".
            result=result.substring(0,8)+result.substring(9,13)+result.substring(14,18)+result.substring(19,23)+result.substring(24).toLowerCase();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(DEVICE_TOKEN, result);
            // commit writes synchronously, so the new token is on disk before it is returned.
            editor.commit();
        }
        return result;
    }

    /**
     * 清除设备token
     */
    public void clearDeviceToken(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear removes every entry in this preferences file, which holds only the token.
        editor.clear();
        editor.commit();
    }

}
