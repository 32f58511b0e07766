package com.priderex.caesar.sdk;

import static com.priderex.caesar.sdk.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DidServer;

@RunWith(RobolectricTestRunner.class)
public class SyncDeviceIdTest {

    private Application app;
    private DidServer stub;

    @Before
    public void setUp() throws Exception {
        app = freshSdk();
        stub = startStub(0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void firstCallAsksTheServerAndTheValuesAreHeld() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder cb = new Recorder();
        sdk.getDeviceId(baseContext(app, url(stub)), cb);
        idleUntil(() -> cb.count() == 1);
        assertEquals(1, cb.succeeded.size());
        assertEquals(0, cb.succeeded.get(0).getStatus());
        assertNotNull(sdk.getDeviceId());
        assertEquals(32, sdk.getDeviceId().length());
        assertEquals("100", sdk.getScore());
    }
}
