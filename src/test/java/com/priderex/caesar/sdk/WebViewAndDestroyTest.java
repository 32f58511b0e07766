package com.priderex.caesar.sdk;

import static com.priderex.caesar.sdk.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.webkit.WebView;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewAndDestroyTest extends WithStub {


    private long macReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).count();
    }

    @Test
    public void thePageReadsTheDeviceIdTheSdkHolds() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        sdk.init(app, APP_ID, APP_KEY, url(stub), 2);
        idleUntil(() -> sdk.getDeviceId() != null);

        WebView webView = new WebView(app);
        sdk.setWebview(baseContext(app, url(stub)), webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("priderexDid");
        assertEquals(sdk.getDeviceId(), bridge.getClass().getMethod("getDeviceId").invoke(bridge));
    }

    @Test
    public void destroyReleasesTheMacReceiver() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder cb = new Recorder();
        sdk.generateDeviceId(baseContext(app, url(stub)), "session-1", cb);
        assertEquals(1, macReceivers());
        sdk.destroy();
        assertEquals(0, macReceivers());
        idleUntil(() -> cb.count() == 1);
    }
}
