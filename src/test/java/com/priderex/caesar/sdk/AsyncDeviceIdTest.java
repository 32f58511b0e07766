package com.priderex.caesar.sdk;

import static com.priderex.caesar.sdk.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.util.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncDeviceIdTest extends WithStub {


    /**
     * Counts stub log lines by prefix. The fast request is logged as "fast " and the device
     * request as "device ".
     */
    private long logged(String prefix) {
        return stub.getLog().stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    public void plainRequestThenQuickRequestOnceAUuidIsStored() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder plain = new Recorder();
        // No uuid is stored yet, so only the plain request goes out, and its reply stores the
        // device id and uuid.
        sdk.generateDeviceId(baseContext(app, url(stub)), "session-1", plain);
        idleUntil(() -> plain.count() == 1);
        JSONObject reply = new JSONObject(plain.succeeded.get(0).getMessage());
        assertEquals(StringUtil.getDeviceId(app, 1), reply.getString("deviceId"));
        assertEquals(reply.getString("uuid"), StringUtil.getUuid(app, 1));
        assertTrue(stub.getLog().get(0).contains("session=session-1"));
        // A successful call also records DEX_VERSION as the stable version in the priderex_dload
        // preferences.
        assertEquals(PriderexSdkInterImpl.DEX_VERSION,
                app.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE).getString("ver_stable", null));

        Recorder quick = new Recorder();
        // With a uuid stored, both a fast and a device request go out. The wait covers both
        // reaching the stub.
        sdk.generateDeviceId(baseContext(app, url(stub)), "session-2", quick);
        idleUntil(() -> logged("fast ") == 1 && logged("device ") == 2);
        // A further 300 ms, so a second callback would have time to arrive and be counted.
        idleFor(300);
        assertEquals("two replies, the callback hears one", 1, quick.count());
        assertEquals(reply.getString("deviceId"),
                new JSONObject(quick.succeeded.get(0).getMessage()).getString("deviceId"));

        // both replies are in: the next call is not busy
        Recorder third = new Recorder();
        sdk.generateDeviceId(baseContext(app, url(stub)), "session-3", third);
        idleUntil(() -> third.count() == 1);
        assertEquals(0, third.succeeded.get(0).getStatus());
    }

    @Test
    public void sessionIdMustBeGivenAndShorterThan128() {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder cb = new Recorder();
        sdk.generateDeviceId(baseContext(app, url(stub)), "", cb);
        // 128 's' characters. The limit is exclusive, so this length is already refused.
        sdk.generateDeviceId(baseContext(app, url(stub)), new String(new char[128]).replace('\0', 's'), cb);
        assertEquals(2, cb.failed.size());
        assertEquals(-306, cb.failed.get(0).getStatus());
        assertEquals(-306, cb.failed.get(1).getStatus());
        assertTrue(stub.getLog().isEmpty());
    }

    @Test
    public void whileBusyTheFastRequestAnswersOrTheCallIsRefused() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder first = new Recorder();
        sdk.generateDeviceId(baseContext(app, url(stub)), "session-1", first);
        Recorder busyNoUuid = new Recorder();
        sdk.generateDeviceId(baseContext(app, url(stub)), "session-2", busyNoUuid);
        // Busy with no uuid stored yet, so the call is refused at once with 101.
        assertEquals(101, busyNoUuid.failed.get(0).getStatus());
        idleUntil(() -> first.count() == 1);

        Recorder quick = new Recorder();
        sdk.generateDeviceId(baseContext(app, url(stub)), "session-3", quick);
        Recorder busy = new Recorder();
        // Busy, but a uuid is stored now, so the call is answered through the fast request with
        // status 0.
        sdk.generateDeviceId(baseContext(app, url(stub)), "session-4", busy);
        idleUntil(() -> quick.count() == 1 && busy.count() == 1);
        assertEquals(0, busy.succeeded.get(0).getStatus());
        // Each of the two calls sent its own fast request.
        idleUntil(() -> logged("fast ") == 2);
    }
}
