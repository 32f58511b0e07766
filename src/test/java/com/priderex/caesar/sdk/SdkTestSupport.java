package com.priderex.caesar.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import stubs.DidServer;

/**
 * What the tests share: the SDK's process-wide state made new for each test, the did server
 * stand-in, and waiting while the main looper runs.
 */
public final class SdkTestSupport {

    public static final String APP_ID = "testApp";
    public static final String APP_KEY = "testKey";

    private SdkTestSupport() {
    }

    /**
     * Robolectric keeps static fields from one test to the next: start each test as a new process
     * would, with the storage permission the host app holds.
     */
    public static Application freshSdk() {
        ReflectionHelpers.setStaticField(HmMobileClientStub.class, "instance", null);
        ReflectionHelpers.setStaticField(PriderexDidController.class, "instance", null);
        ReflectionHelpers.setStaticField(CrashHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(PriderexDloadController.class, "instance", null);
        ReflectionHelpers.setStaticField(PriderexSdkInterImpl.class, "isInit", false);
        PriderexDidController.HOST_URL = "https://pws.service-a.example/did";
        PriderexDidController.versionType = 2;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        // an installed app always has its APK; Robolectric's own package has none
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = apk(app, app.getPackageName());
        return app;
    }

    /** An APK file for the package, holding its name. */
    public static String apk(Application app, String packageName) {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        try (FileOutputStream os = new FileOutputStream(apk)) {
            os.write(packageName.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return apk.getPath();
    }

    public static void installApp(Application app, String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk(app, packageName);
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public static DidServer startStub(int port) throws Exception {
        return new DidServer(port, Collections.singletonMap(APP_ID, APP_KEY));
    }

    public static String url(DidServer stub) {
        return "http://127.0.0.1:" + stub.getPort() + "/did";
    }

    public static PriderexBaseContext baseContext(Application app, String url) {
        PriderexBaseContext ctx = new PriderexBaseContext(app);
        ctx.setAppId(APP_ID);
        ctx.setAppKey(APP_KEY);
        ctx.setDidServerUrl(url);
        return ctx;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper for the given time, for replies that must not come. */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A callback that keeps what it hears. */
    public static class Recorder implements PriderexDidCallback {
        public final List<PriderexDidMessage> succeeded = Collections.synchronizedList(new ArrayList<>());
        public final List<PriderexDidMessage> failed = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void actionSucceed(PriderexDidMessage message) {
            succeeded.add(message);
        }

        @Override
        public void actionFailed(PriderexDidMessage message) {
            failed.add(message);
        }

        public int count() {
            return succeeded.size() + failed.size();
        }
    }
}
