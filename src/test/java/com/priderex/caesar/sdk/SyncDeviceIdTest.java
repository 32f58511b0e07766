package com.priderex.caesar.sdk;

import static com.priderex.caesar.sdk.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.priderex.caesar.sdk.common.EmulatorUtil;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SyncDeviceIdTest extends WithStub {


    private int deviceRequests() {
        return (int) stub.getLog().stream().filter(l -> l.startsWith("device ")).count();
    }

    @Test
    public void firstCallAsksTheServerThenAnswersAtOnceAndRefreshes() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder first = new Recorder();
        sdk.getDeviceId(baseContext(app, url(stub)), first);
        idleUntil(() -> first.count() == 1);
        assertEquals(0, first.succeeded.get(0).getStatus());
        assertEquals(32, sdk.getDeviceId().length());
        assertEquals(EmulatorUtil.isEmulator(app) ? "60" : "100", sdk.getScore());

        Recorder second = new Recorder();
        sdk.getDeviceId(baseContext(app, url(stub)), second);
        assertEquals("answered from memory before any reply", 1, second.succeeded.size());
        idleUntil(() -> deviceRequests() == 2);
        idleFor(200);
        assertEquals("the refresh is not reported", 1, second.count());
    }

    @Test
    public void storedIdAnswersUntilACheckedFactChanges() throws Exception {
        Recorder first = new Recorder();
        new PriderexSdkInterImpl().getDeviceId(baseContext(app, url(stub)), first);
        idleUntil(() -> first.count() == 1);
        String firstId = stub.getLog().get(0);

        // a new process: nothing in memory, the record on storage
        Recorder fromStore = new Recorder();
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        sdk.getDeviceId(baseContext(app, url(stub)), fromStore);
        assertEquals(1, fromStore.succeeded.size());
        assertNotNull(sdk.getDeviceId());
        idleUntil(() -> deviceRequests() == 2);

        ShadowBuild.setBrand("otherbrand");
        Recorder changed = new Recorder();
        PriderexSdkInterImpl sdk2 = new PriderexSdkInterImpl();
        sdk2.getDeviceId(baseContext(app, url(stub)), changed);
        assertEquals("a changed device waits for the server", 0, changed.count());
        idleUntil(() -> changed.count() == 1);
        assertEquals(0, changed.succeeded.get(0).getStatus());
        assertNotEquals(firstId, stub.getLog().get(2));
    }

    @Test
    public void checksComeBeforeTheRequest() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder cb = new Recorder();

        PriderexBaseContext badId = baseContext(app, url(stub));
        badId.setAppId("test App");
        sdk.getDeviceId(badId, cb);
        PriderexBaseContext badUrl = baseContext(app, "not a url");
        sdk.getDeviceId(badUrl, cb);
        PriderexBaseContext badTag = baseContext(app, url(stub));
        badTag.setTag("checkout");
        sdk.getDeviceId(badTag, cb);
        assertEquals(3, cb.failed.size());
        assertEquals(104, cb.failed.get(0).getStatus());
        assertEquals(107, cb.failed.get(1).getStatus());
        assertEquals(103, cb.failed.get(2).getStatus());

        Recorder running = new Recorder();
        sdk.getDeviceId(baseContext(app, url(stub)), running);
        Recorder busy = new Recorder();
        sdk.getDeviceId(baseContext(app, url(stub)), busy);
        assertEquals(101, busy.failed.get(0).getStatus());
        idleUntil(() -> running.count() == 1);
        assertEquals(1, running.succeeded.size());
    }

    @Test
    public void wrongAppKeyIsRefusedByTheServer() throws Exception {
        PriderexBaseContext ctx = baseContext(app, url(stub));
        ctx.setAppKey("wrongKey");
        Recorder cb = new Recorder();
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        sdk.getDeviceId(ctx, cb);
        idleUntil(() -> cb.count() == 1);
        assertEquals(104, cb.failed.get(0).getStatus());
        assertTrue(stub.getLog().get(0).startsWith("refused"));
        assertEquals(null, sdk.getDeviceId());
    }
}
