package com.priderex.caesar.sdk;

import static com.priderex.caesar.sdk.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.util.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends WithStub {

    private Thread.UncaughtExceptionHandler original;
    private final List<Throwable> previousGot = new ArrayList<>();

    @Before
    public void setUp() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previousGot.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private boolean logged(String prefix) {
        return stub.getLog().stream().anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    public void initStoresTheAppReportsToTheMonitorAndInstallsTheCrashHandlerOnce() throws Exception {
        installApp(app, "com.example.other", false);

        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        sdk.init(app, APP_ID, APP_KEY, url(stub), 2);
        sdk.init(app, APP_ID, APP_KEY, url(stub), 2);
        assertEquals(APP_ID, StringUtil.getParam(app, "cdseq", ""));
        assertEquals(APP_KEY, StringUtil.getParam(app, "vrrr", ""));
        assertEquals(url(stub), StringUtil.getParam(app, "url", ""));

        idleUntil(() -> logged("monitor app=" + APP_ID + " apps=1 deviceId=" + sdk.getDeviceId()));

        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals("the handler before the SDK's hears the crash once", 1, previousGot.size());
    }

    @Test
    public void crashLogHoldsTheStepsAndTheStack() throws Exception {
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(app, APP_ID, APP_KEY);
        handler.appendCrashLog("step one");
        handler.appendCrashLog("step two");
        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        File[] logs = handler.getLogDir().listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.indexOf("step one") < log.indexOf("step two"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        assertTrue(log.contains("at com.priderex.caesar.sdk.InitTest.crashLogHoldsTheStepsAndTheStack"));
        assertEquals(crash, previousGot.get(0));
    }

    private SharedPreferences dload() {
        return app.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);
    }

    private void initWithHotUpdate() {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        sdk.setNeedHotUpdate(true);
        sdk.init(app, APP_ID, APP_KEY, "http://127.0.0.1:" + stub.getPort() + "/203.0.113.46/did", 2);
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndRecorded() throws Exception {
        File version = File.createTempFile("sdk-7.1.0", ".jar");
        Files.write(version.toPath(), "the 7.1.0 build".getBytes(StandardCharsets.UTF_8));
        stub.setUpdate("7.1.0", version.toPath());
        initWithHotUpdate();
        idleUntil(() -> "7.1.0".equals(dload().getString("ver_latest", null)));
        assertTrue(logged("update file 7.1.0"));

        // the next start asks from the version downloaded
        freshSdk();
        initWithHotUpdate();
        idleUntil(() -> logged("update none for 7.1.0"));
    }

    @Test
    public void nothingNewerOrABadDownloadSavesNothing() throws Exception {
        File version = File.createTempFile("sdk-7.0.1", ".jar");
        Files.write(version.toPath(), "the 7.0.1 build".getBytes(StandardCharsets.UTF_8));
        stub.setUpdate(PriderexSdkInterImpl.DEX_VERSION, version.toPath());
        initWithHotUpdate();
        idleUntil(() -> logged("update none for " + PriderexSdkInterImpl.DEX_VERSION));
        idleFor(300);
        assertNull(dload().getString("ver_latest", null));

        freshSdk();
        stub.setUpdate("7.2.0", version.toPath());
        Files.write(version.toPath(), "changed after its MD5 was taken".getBytes(StandardCharsets.UTF_8));
        initWithHotUpdate();
        idleUntil(() -> logged("update file 7.2.0"));
        idleFor(500);
        assertNull(dload().getString("ver_latest", null));
    }
}
