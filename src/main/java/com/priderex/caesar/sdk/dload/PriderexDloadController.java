package com.priderex.caesar.sdk.dload;

import android.content.Context;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.monitor.MonitorService;

import java.io.File;

/**
 * Holds what the SDK keeps per process for its versions: the version in use, the folder that
 * downloaded versions go to, and one monitor service.
 */
public class PriderexDloadController {

    private static PriderexDloadController instance;

    private final Context context;
    private IPaegisMonitorService monitorService;

    private PriderexDloadController(Context context) {
        this.context = context;
    }

    public static synchronized PriderexDloadController getInstance(Context context) {
        if (instance == null) {
            instance = new PriderexDloadController(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized IPaegisMonitorService getMonitorService() {
        if (monitorService == null) {
            monitorService = new MonitorService();
        }
        return monitorService;
    }

    /**
     * The version in use: the latest one downloaded, while its file is there, else the one built in.
     */
    public static String getCurrentVersion() {
        if (instance != null) {
            String latest = instance.context.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE)
                    .getString("ver_latest", null);
            if (latest != null && getVersionFile(latest).isFile()) {
                return latest;
            }
        }
        return PriderexSdkInterImpl.DEX_VERSION;
    }

    /**
     * Where a downloaded version is kept; init has made the controller by then.
     */
    public static File getVersionFile(String version) {
        return new File(instance.context.getDir("priderex_dload", Context.MODE_PRIVATE), "sdk_" + version + ".jar");
    }
}
