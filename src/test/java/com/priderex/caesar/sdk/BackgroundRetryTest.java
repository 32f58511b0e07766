package com.priderex.caesar.sdk;

import static com.priderex.caesar.sdk.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.receiver.NetworkBroadcastReceiver;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DidServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRetryTest {

    private long networkReceivers(Application app) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof NetworkBroadcastReceiver).count();
    }

    @Test
    public void failureWaitsForTheNetworkAndTheResentRequestEndsTheRetry() throws Exception {
        Application app = freshSdk();
        int port;
        // Takes a free port and closes it, so nothing listens there and the request fails to
        // connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/did";

        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        sdk.setBgTry(true);
        Recorder cb = new Recorder();
        sdk.generateDeviceId(baseContext(app, url), "session-1", cb);
        idleUntil(() -> cb.count() == 1);
        // A connection failure reports 105. With bgTry on, one network receiver is registered to
        // resend.
        assertEquals(105, cb.failed.get(0).getStatus());
        assertEquals(1, networkReceivers(app));

        DidServer stub = startStub(port);
        try {
            // A connectivity broadcast triggers the resend. Its success unregisters the receiver
            // and clears bgTry.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleUntil(() -> networkReceivers(app) == 0);
            // Exactly one resent request reaches the stub.
            assertEquals(1, stub.getLog().size());
            assertEquals(false, sdk.isBgTry());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void silentServerAndBadUrlBecome109And107() throws Exception {
        Application app = freshSdk();
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder badUrl = new Recorder();
        // Port 99999 is out of range, which gives 107 instead of a connection failure.
        sdk.generateDeviceId(baseContext(app, "http://127.0.0.1:99999/did"), "session-1", badUrl);
        idleUntil(() -> badUrl.count() == 1);
        assertEquals(107, badUrl.failed.get(0).getStatus());

        // The socket is bound, but nothing ever answers, so the request times out with 109.
        try (ServerSocket silent = new ServerSocket(0)) {
            Recorder timedOut = new Recorder();
            sdk.generateDeviceId(baseContext(app, "http://127.0.0.1:" + silent.getLocalPort() + "/did"),
                    "session-2", timedOut);
            idleUntil(() -> timedOut.count() == 1);
            assertEquals(109, timedOut.failed.get(0).getStatus());
        }
    }
}
