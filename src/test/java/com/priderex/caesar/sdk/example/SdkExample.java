package com.priderex.caesar.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One short run of the SDK as an app uses it, with Robolectric as the host, against the did
 * server at -Ddid.url (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private int answers;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("did.url", "http://127.0.0.1:8090/did");
        String appId = System.getProperty("did.appId", "demoApp");
        String appKey = System.getProperty("did.appKey", "demoKey");

        // the host app: it holds the storage permission, and it is installed from an APK
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = new File(app.getCacheDir(), "base.apk").getPath();

        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        sdk.init(app, appId, appKey, url, 2);
        // init asks for the first device id itself
        waitFor(() -> sdk.getDeviceId() != null);

        PriderexBaseContext ctx = new PriderexBaseContext(app);
        ctx.setAppId(appId);
        ctx.setAppKey(appKey);
        ctx.setDidServerUrl(url);
        sdk.getDeviceId(ctx, print("getDeviceId"));
        waitFor(() -> answers == 1);
        // an answer from memory is refreshed in the background; a call meanwhile would hear 101
        waitFor(() -> false, 2000);
        sdk.generateDeviceId(ctx, "example-session", print("generateDeviceId"));
        waitFor(() -> answers == 2);

        System.out.println("device id: " + sdk.getDeviceId());
        System.out.println("score: " + sdk.getScore());
    }

    private PriderexDidCallback print(final String call) {
        return new PriderexDidCallback() {
            @Override
            public void actionSucceed(PriderexDidMessage message) {
                System.out.println(call + " succeeded: " + message.getStatus() + " " + message.getMessage());
                answers++;
            }

            @Override
            public void actionFailed(PriderexDidMessage message) {
                System.out.println(call + " failed: " + message.getStatus() + " " + message.getMessage());
                answers++;
            }
        };
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 20000);
    }

    /** Runs the main looper, where the SDK's replies arrive, until the condition holds or the time is up. */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
