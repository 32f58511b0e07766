package com.priderex.caesar.sdk;

import static com.priderex.caesar.sdk.SdkTestSupport.freshSdk;
import static com.priderex.caesar.sdk.SdkTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.priderex.caesar.sdk.common.AppInfo;
import com.priderex.caesar.sdk.common.AppInfoProvider;
import com.priderex.caesar.sdk.common.BatteryInfoProvider;
import com.priderex.caesar.sdk.common.EmulatorUtil;
import com.priderex.caesar.sdk.common.HmMobileClientStub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    private Application app;

    @Before
    public void setUp() {
        app = freshSdk();
    }

    @Test
    public void installedAppListsAndTheirJsonForms() throws Exception {
        // Four user apps and one system app, besides the test app itself.
        for (int i = 1; i <= 4; i++) {
            installApp(app, "com.example.app" + i, false);
        }
        installApp(app, "com.example.system", true);
        AppInfoProvider provider = new AppInfoProvider(app);

        // With false, system apps are left out. The test expects 3 of the 4 user apps back.
        List<AppInfo> some = provider.getAllApps(false);
        assertEquals(3, some.size());
        for (AppInfo info : some) {
            assertFalse(info.getPackageName().equals("com.example.system"));
        }

        // Without the flag all 5 installed apps come back, but never the host app itself.
        List<AppInfo> all = provider.getAllApps();
        assertEquals(5, all.size());
        assertFalse(all.stream().anyMatch(a -> a.getPackageName().equals(app.getPackageName())));
        JSONArray monitor = provider.getJSONArray4Monitor(all);
        for (int i = 0; i < monitor.length(); i++) {
            JSONObject app4Monitor = monitor.getJSONObject(i);
            // isSystem is "Y" only for the system app and "N" for every other.
            assertEquals(app4Monitor.getString("appPackage").equals("com.example.system") ? "Y" : "N",
                    app4Monitor.getString("isSystem"));
        }
        assertEquals(3, new JSONArray(provider.getJSONArrayString(some)).length());
        assertTrue(provider.getJSONArray(some).getJSONObject(0).has("apn"));

        // The installed files are expected to give a file md5 equal to the MD5 of the package
        // name's bytes. %032x keeps leading zeros.
        for (AppInfo info : provider.getAllAppsWithMd5()) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(info.getPackageName().getBytes(StandardCharsets.UTF_8));
            assertEquals(String.format("%032x", new java.math.BigInteger(1, md5)), info.getFileMd5());
        }
    }

    @Test
    public void batteryBroadcastBecomesTheComputedValues() throws Exception {
        HmMobileClientStub stub = HmMobileClientStub.getInstant(app);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4150);
        // Sticky, so a receiver registered later still gets it. Idling the main looper delivers
        // it.
        app.sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> facts = stub.getInfoMapLocal();
        // Level becomes a fraction of scale, 40 / 80 = 0.5. The battery JSON below keeps the raw
        // 40.
        assertEquals("0.5", facts.get("battery_level"));
        assertEquals("80", facts.get("battery_scale"));
        // Health, status and plugged constants become lower-case names, such as "over_voltage" and
        // "usb".
        assertEquals("over_voltage", facts.get("battery_health"));
        assertEquals("true", facts.get("battery_present"));
        assertEquals("charging", facts.get("battery_status"));
        assertEquals("usb", facts.get("battery_plugged"));
        assertEquals("Li-ion", facts.get("battery_technology"));
        // Temperature and voltage pass through unchanged.
        assertEquals("312", facts.get("battery_temperature"));
        assertEquals("4150", facts.get("battery_voltage"));

        JSONObject info = new JSONObject(BatteryInfoProvider.getBatteryJSONInfo(app));
        assertEquals("40", info.getString("level"));
        assertEquals("over_voltage", info.getString("health"));
        assertEquals("usb", info.getString("plugged"));
        assertEquals("charging", info.getString("status"));
        assertEquals("4150", info.getString("voltage"));
        // battery_info holds the same JSON text that getBatteryJSONInfo returns.
        assertEquals(info.toString(), facts.get("battery_info"));
    }

    @Test
    public void emulatorIsToldByTheDeviceProperties() {
        assertFalse(EmulatorUtil.isEmulator(app));
        // An x86 CPU ABI is the only property changed here, and it is enough to be taken for an
        // emulator, which the info map then reports as "true".
        ShadowSystemProperties.override("ro.product.cpu.abi", "x86");
        assertTrue(EmulatorUtil.isEmulator(app));
        assertEquals("true", HmMobileClientStub.getInstant(app).getInfoMapLocal().get("is_emulator"));
    }
}
