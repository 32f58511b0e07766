/*
 * Turns each battery-changed broadcast into a BatteryInfoModel that holds every value as a string.
 * It then hands the model to the callback given at construction, through a Handler message.
 * onReceive reads the intent extras and maps the health, status and plug codes to fixed words. It
 * posts the model with what set to Constants.MESSAGE_BATTERY_CHANGE.
 */
package com.priderex.caesar.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;

import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

/**
 * 获取电池信息
 *
 */

public class BatteryReceiver extends BroadcastReceiver {
    private Handler handler = null;

    public BatteryReceiver(Handler.Callback callback){
        // The Handler binds to the Looper of the thread that builds the receiver, so the callback
        // runs on that thread's queue; building it on a thread without a Looper throws.
        this.handler = new Handler(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PriderexLogger.d("onReceive battery info.");

        // Any other action is ignored and sends no message.
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)){
            BatteryInfoModel batteryInfo = new BatteryInfoModel();

            int batteryLevel = intent.getIntExtra("level", 0);
            int batteryScale = intent.getIntExtra("scale", 0);
            // Level is stored as a fraction of scale, not a percentage: level 45 with scale 100
            // gives "0.45". With scale missing (0), the float division gives NaN or Infinity
            // rather than an exception.
            batteryInfo.setLevel((batteryLevel/(float)batteryScale)+"");//电池剩余容量
            batteryInfo.setScale(batteryScale+"");//电池最大容量

            int batteryHelth = intent.getIntExtra("health", 0);
            // Any health code other than good, overheat or over-voltage, including a missing
            // extra, reads as "bad".
            String healthStr = "bad";
            if (batteryHelth == BatteryManager.BATTERY_HEALTH_GOOD) {
                healthStr = "good";
            } else if (batteryHelth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                healthStr = "over_heat";
            } else if (batteryHelth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                healthStr = "over_voltage";
            }
            batteryInfo.setHealth(healthStr);

            boolean batteryPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            String bpStr = "false";
            if (batteryPresent){
                bpStr = "true";
            }
            batteryInfo.setPresent(bpStr);

            int batteryStatus = intent.getIntExtra("status", -1);
            // Not-charging, unknown or missing status (-1) falls through to "discharging".
            String statusStr = "discharging";
            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                statusStr = "charging";
            } else if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                statusStr = "discharging";
            } else if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
                statusStr = "full";
            }
            batteryInfo.setStatus(statusStr);

            int batteryPlugged = intent.getIntExtra("plugged", -1);
            String plugedStr = "unplugged";
            // Any other source, or no extra, reads as "unplugged".
            if (batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC) {
                plugedStr = "ac";
            } else if (batteryPlugged == BatteryManager.BATTERY_PLUGGED_USB) {
                plugedStr = "usb";
            }
            batteryInfo.setPlugged(plugedStr);

            // Null when the extra is absent; it is passed on as is.
            String technology = intent.getStringExtra("technology");
            batteryInfo.setTechnology(technology);

            // A missing temperature or voltage is sent as "-1"; the raw integer is kept with no
            // unit conversion.
            int batteryTemperature = intent.getIntExtra("temperature", -1);
            batteryInfo.setTemperature(String.valueOf(batteryTemperature));

            int batteryVoltage = intent.getIntExtra("voltage", -1);
            batteryInfo.setVoltage(String.valueOf(batteryVoltage));

            // The consumer must check what == MESSAGE_BATTERY_CHANGE and cast obj back to
            // BatteryInfoModel.
            Message msg = new Message();
            msg.what = Constants.MESSAGE_BATTERY_CHANGE;
            msg.obj = batteryInfo;
            handler.sendMessage(msg);
        }
    }
}
