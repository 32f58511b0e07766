package com.priderex.caesar.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.priderex.caesar.sdk.receiver.BatteryInfoModel;
import com.priderex.caesar.sdk.receiver.BatteryReceiver;
import com.priderex.caesar.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Collects the device's facts under {@link InforEntity} keys, answers from the device store, and
 * holds the SDK's one Volley queue.
 */
public class HmMobileClientStub implements Handler.Callback {

    private static HmMobileClientStub instance;

    private final Context context;
    private BatteryInfoModel battery;
    private RequestQueue requestQueue;

    private HmMobileClientStub(Context context) {
        this.context = context;
        context.registerReceiver(new BatteryReceiver(this), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static synchronized HmMobileClientStub getInstant(Context context) {
        if (instance == null) {
            instance = new HmMobileClientStub(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == Constants.MESSAGE_BATTERY_CHANGE) {
            battery = (BatteryInfoModel) msg.obj;
            return true;
        }
        return false;
    }

    /**
     * A new map of the device's facts on each call; facts the device does not give are left out.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public Map<String, String> getInfoMapLocal() {
        Map<String, String> map = new HashMap<String, String>();
        put(map, InforEntity.KEY_ANDROID_ID,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        put(map, InforEntity.KEY_ANDROID_SERIAL_NO, DeviceUtil.getProp(context, "ro.serialno"));
        put(map, InforEntity.KEY_BOARD, Build.BOARD);
        put(map, InforEntity.KEY_BRAND, Build.BRAND);
        put(map, InforEntity.KEY_DEVICE, Build.DEVICE);
        put(map, InforEntity.KEY_DISPLAY, Build.DISPLAY);
        put(map, InforEntity.KEY_FINGERPRINT, Build.FINGERPRINT);
        put(map, InforEntity.KEY_HOST_NAME, Build.HOST);
        put(map, InforEntity.KEY_MANUFACTURER, Build.MANUFACTURER);
        put(map, InforEntity.KEY_PRODUCT, Build.PRODUCT);
        put(map, InforEntity.KEY_PLATFORM, DeviceUtil.getProp(context, "ro.board.platform"));
        put(map, InforEntity.KEY_CPU, Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        put(map, InforEntity.KEY_CPU_COUNT, String.valueOf(Runtime.getRuntime().availableProcessors()));
        put(map, InforEntity.KEY_DISK_SPACE,
                String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes()));
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        put(map, InforEntity.KEY_SCREEN_RES, dm.widthPixels + "x" + dm.heightPixels);
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            put(map, InforEntity.KEY_CAMERA_COUNT, String.valueOf(cameraManager.getCameraIdList().length));
        } catch (Exception e) {
            // no camera service
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            put(map, InforEntity.KEY_MAC_ADDRESS, wifiManager.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            // no Wi-Fi, or no permission for it
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            put(map, InforEntity.KEY_PHONE_NO, tm.getLine1Number());
            put(map, InforEntity.KEY_IMEI_CODE, tm.getDeviceId());
            put(map, InforEntity.KEY_IMSI, tm.getSubscriberId());
            put(map, InforEntity.KEY_SIM_SERIAL_NUMBER, tm.getSimSerialNumber());
        } catch (Exception e) {
            // no phone, or no permission for it
        }

        put(map, InforEntity.KEY_UUID, getUuid(context, PriderexDidController.versionType));
        put(map, InforEntity.KEY_IS_EMULATOR, String.valueOf(EmulatorUtil.isEmulator(context)));
        if (battery != null) {
            put(map, InforEntity.KEY_BATTERY_LEVEL, battery.getLevel());
            put(map, InforEntity.KEY_BATTERY_SCALE, battery.getScale());
            put(map, InforEntity.KEY_BATTERY_HEALTH, battery.getHealth());
            put(map, InforEntity.KEY_BATTERY_PRESENT, battery.getPresent());
            put(map, InforEntity.KEY_BATTERY_STATUS, battery.getStatus());
            put(map, InforEntity.KEY_BATTERY_PLUGGED, battery.getPlugged());
            put(map, InforEntity.KEY_BATTERY_TECHNOLOGY, battery.getTechnology());
            put(map, InforEntity.KEY_BATTERY_TEMPERATURE, battery.getTemperature());
            put(map, InforEntity.KEY_BATTERY_VOLTAGE, battery.getVoltage());
        }
        put(map, InforEntity.KEY_BATTERY_INFO, BatteryInfoProvider.getBatteryJSONInfo(context));

        AppInfoProvider appInfoProvider = new AppInfoProvider(context);
        put(map, InforEntity.KEY_INSTALLED_APPS, appInfoProvider.getJSONArrayString(appInfoProvider.getAllApps(false)));
        JSONObject app = appInfoProvider.getApp(context.getPackageName());
        put(map, InforEntity.KEY_APP_NAME, app.optString("appName"));
        put(map, InforEntity.KEY_APP_PACKAGE_NAME, context.getPackageName());
        put(map, InforEntity.KEY_APP_VERSION, app.optString("appVersion"));
        return map;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    public String getUuid(Context context, int type) {
        return StringUtil.getUuid(context, type);
    }

    /**
     * True when a checked fact differs from the one stored for the type.
     */
    public boolean isDeviceChange(int type) {
        JSONObject changes = InfoCollecter.getKeyParamsJSON(context, getInfoMapLocal(), type);
        return changes != null && changes.length() > 0;
    }

    public synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
