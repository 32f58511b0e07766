package com.priderex.caesar.sdk;

import static com.priderex.caesar.sdk.SdkTestSupport.freshSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.priderex.caesar.sdk.common.AccessStrategy;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.InfoCollecter;
import com.priderex.caesar.sdk.common.NativeStoreStrategy;
import com.priderex.caesar.sdk.common.PriderexDidController;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

    private Application app;

    @Before
    public void setUp() {
        app = freshSdk();
    }

    private int partFiles(int type) {
        String prefix = PriderexDidController.HOST_URL.hashCode() + "_" + type + "_";
        String[] names = new File(Environment.getExternalStorageDirectory(), ".priderex").list();
        return names == null ? 0 : (int) Arrays.stream(names).filter(n -> n.startsWith(prefix)).count();
    }

    @Test
    public void recordLivesInFivePartFilesUntilDeleted() {
        InfoCollecter.saveStoredValue(app, "did-1", "deviceId", 2);
        InfoCollecter.saveStoredValue(app, "0.9", "repScore", 2);
        assertEquals(5, partFiles(2));
        freshSdk();
        // read back from the files alone, per type
        Map<String, String> values = InfoCollecter.getStoredValue(app, Arrays.asList("deviceId", "repScore", "uuid"), 2);
        assertEquals("did-1", values.get("deviceId"));
        assertEquals("0.9", values.get("repScore"));
        assertEquals("", values.get("uuid"));
        assertNull(InfoCollecter.getStoredValue(app, "deviceId", 1));

        AccessStrategy.deleteFileList3_4(2);
        assertEquals(0, partFiles(2));
        assertNull(InfoCollecter.getStoredValue(app, "deviceId", 2));
    }

    @Test
    public void withoutTheStoragePermissionNothingIsWritten() {
        shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        InfoCollecter.saveStoredValue(app, "did-1", "deviceId", 2);
        assertEquals(0, partFiles(2));
    }

    @Test
    public void firstInstalledUntilAppTypeIsStored() {
        assertTrue(InfoCollecter.isFirstInstalled(app, 2));
        InfoCollecter.saveStoredValue(app, "did-1", "deviceId", 2);
        assertTrue(InfoCollecter.isFirstInstalled(app, 2));
        InfoCollecter.saveStoredValue(app, "2", "app_type", 2);
        assertFalse(InfoCollecter.isFirstInstalled(app, 2));
    }

    @Test
    public void changeListsGiveTheOldValueAndStoreNewKeys() throws Exception {
        Map<String, String> now = new HashMap<>();
        now.put("brand", "alpha");
        now.put("battery_level", "0.5");
        now.put("uuid", "u-1");
        JSONObject added = new JSONObject(InfoCollecter.getKeyParams(app, now, 2));
        assertEquals(2, added.length());
        assertEquals("", added.getString("brand"));
        assertEquals("", added.getString("battery_level"));
        assertFalse("uuid is taken out of the caller's map", now.containsKey("uuid"));
        assertEquals("alpha", InfoCollecter.getStoredValue(app, "brand", 2));

        now.put("brand", "beta");
        assertEquals("{\"brand\":\"alpha\"}", InfoCollecter.getKeyParams(app, now, 2));
        assertEquals("a changed key is reported, not stored", "alpha", InfoCollecter.getStoredValue(app, "brand", 2));

        now.put("battery_level", "0.9");
        JSONObject checked = InfoCollecter.getKeyParamsJSON(app, now, 2);
        assertEquals("only checked keys count", "{\"brand\":\"alpha\"}", checked.toString());
    }

    @Test
    public void keyInfoAndDeviceChange() {
        Map<String, String> info = InfoCollecter.getKeyInfo(app);
        assertFalse(info.containsKey("uuid"));
        assertTrue(info.containsKey("brand"));
        assertFalse(info.containsValue(""));

        HmMobileClientStub stub = HmMobileClientStub.getInstant(app);
        assertTrue("nothing stored yet", stub.isDeviceChange(2));
        assertFalse(stub.isDeviceChange(2));
        ShadowBuild.setBrand("otherbrand");
        assertTrue(stub.isDeviceChange(2));
    }

    @Test
    public void deviceTokenStaysUntilCleared() {
        InfoCollecter collecter = new InfoCollecter();
        String token = collecter.getDeviceToken(app);
        assertTrue(token.matches("[0-9a-f]{32}"));
        assertEquals(token, collecter.getDeviceToken(app));
        collecter.clearDeviceToken(app);
        assertNotEquals(token, collecter.getDeviceToken(app));
    }

    @Test
    public void recordEncodingRoundTripsAndRejectsForeignText() {
        String json = "{\"deviceId\":\"did-1\",\"name\":\"\u00e9t\u00e9\"}";
        String[] parts = NativeStoreStrategy.splitString(NativeStoreStrategy.encodeJSONVersion3_4(json), 5);
        String[] copy = new String[5];
        assertEquals(json, NativeStoreStrategy.decodeJSONVersion3_4(NativeStoreStrategy.splitArray(parts, 5, copy)));
        assertEquals(Arrays.asList(parts), Arrays.asList(copy));
        assertEquals("", NativeStoreStrategy.decodeJSONVersion3_4(null));
        assertEquals("", NativeStoreStrategy.decodeJSONVersion3_4("null"));
        assertEquals("", NativeStoreStrategy.decodeJSONVersion3_4("v3_4:%%%"));
    }
}
