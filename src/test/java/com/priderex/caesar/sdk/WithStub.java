package com.priderex.caesar.sdk;

import android.app.Application;

import org.junit.After;
import org.junit.Before;

import stubs.DidServer;

/**
 * A test that starts from a fresh SDK and talks to its own did server stand-in.
 */
public abstract class WithStub {

    protected Application app;
    protected DidServer stub;

    @Before
    public void startFreshSdkAndStub() throws Exception {
        app = SdkTestSupport.freshSdk();
        stub = SdkTestSupport.startStub(0);
    }

    /** Replies still under way land in this test, not in the next one. */
    @After
    public void stopStub() throws InterruptedException {
        SdkTestSupport.idleFor(300);
        stub.stop();
    }
}
