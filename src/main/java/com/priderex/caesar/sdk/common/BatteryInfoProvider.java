/*
 * Reads the battery state Android keeps from its last battery broadcast and turns it into one flat
 * JSON string. Each extra becomes a string value under a fixed key, and codes that match no known
 * case fall into a default label. Every failure path yields an empty string instead of throwing.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryInfoProvider {

    public static String getBatteryJSONInfo(Context context) {
        String batteryInfoStr = "";
        JSONObject jobj = new JSONObject();
        Intent batteryInfo = null;
        // A null receiver with this filter registers nothing and only returns the sticky battery
        // intent, or null if none has been sent; a null context also leaves it null, so the method
        // returns "".
        if (context != null) {
            batteryInfo = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        if (null != batteryInfo) {
            try {
                int helth = batteryInfo.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                // Starts as "bad", so any code not matched below reports as "bad", including the
                // default 0 for a missing extra and states such as cold or dead.
                String helthRepresentStr = "bad";
                if (helth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                    helthRepresentStr = "over_voltage";
                } else if (helth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    helthRepresentStr = "over_heat";
                } else if (helth == BatteryManager.BATTERY_HEALTH_GOOD) {
                    helthRepresentStr = "good";
                }
                jobj.put("health", helthRepresentStr);

                boolean present = batteryInfo.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                String presentRepresentStr = "false";
                if (present) {
                    presentRepresentStr = "true";
                }
                jobj.put("present", presentRepresentStr);


                int status = batteryInfo.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // The default -1, unknown and not-charging all fall through to "discharging", so
                // that label does not prove the battery is draining.
                String statusRepresentStr = "discharging";
                if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    statusRepresentStr = "full";
                } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    statusRepresentStr = "discharging";
                } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    statusRepresentStr = "charging";
                }
                jobj.put("status", statusRepresentStr);

                int plugged = batteryInfo.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Only USB and AC are matched, so wireless charging and a missing extra (-1) both
                // report "unplugged".
                String plugedRepresentStr = "unplugged";
                if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    plugedRepresentStr = "usb";
                } else if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                    plugedRepresentStr = "ac";
                }
                jobj.put("plugged", plugedRepresentStr);

                // This is the raw level, not a percentage, because EXTRA_SCALE is not read; -1
                // means the extra was missing.
                int level = batteryInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                jobj.put("level", String.valueOf(level));

                // This value may be null, and org.json's put then removes the key, so "technology"
                // can be absent from the output.
                String technologyRepresentStr = batteryInfo.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                jobj.put("technology", technologyRepresentStr);

                // Temperature is in tenths of a degree Celsius, so 315 means 31.5 °C; voltage is
                // in millivolts.
                int temperature = batteryInfo.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                jobj.put("temperature", String.valueOf(temperature));

                int voltage = batteryInfo.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                jobj.put("voltage", String.valueOf(voltage));

                batteryInfoStr  = jobj.toString();

            } catch (JSONException e) {
                PriderexLogger.d("BatteryInfoProvider", "getBatteryJSONInfo", e);
            }
        }

        // The result is an empty string, not null, when there is no context, no battery intent or
        // a JSON error.
        return batteryInfoStr;
    }
}
