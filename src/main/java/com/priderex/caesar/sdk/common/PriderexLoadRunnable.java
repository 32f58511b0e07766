package com.priderex.caesar.sdk.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.util.MD5Util;
import com.priderex.caesar.sdk.util.SignUtils;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the version the update check found ({"version", "url", "md5"}), checks its MD5 and,
 * when it matches, sends the handler message 20 with the version under "version_info".
 */
public class PriderexLoadRunnable implements Runnable {

    private final Handler handler;
    private final String appId;
    private final String appKey;
    private final String versionData;

    public PriderexLoadRunnable(Handler handler, String appId, String appKey, String versionData) {
        this.handler = handler;
        this.appId = appId;
        this.appKey = appKey;
        this.versionData = versionData;
    }

    @Override
    public void run() {
        File file = null;
        try {
            JSONObject data = new JSONObject(versionData);
            String version = data.getString("version");
            Map<String, String> form = new HashMap<String, String>();
            form.put("version", version);
            byte[] bytes = SendRequestRunnable.post(data.getString("url"), Constants.REQUEST_POST,
                    SignUtils.signParams(form, appId, appKey));

            file = PriderexDloadController.getVersionFile(version);
            file.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(bytes);
            }
            if (!MD5Util.md5sum(file.getPath()).equalsIgnoreCase(data.getString("md5"))) {
                PriderexLogger.neccesary("downloaded version " + version + " fails its MD5 check");
                file.delete();
                return;
            }
            Message msg = new Message();
            msg.what = Constants.DOWNLOAD_SUCCESS;
            Bundle bundle = new Bundle();
            bundle.putString("version_info", version);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (JSONException | IOException e) {
            PriderexLogger.neccesary("version download failed: " + e);
            if (file != null) {
                file.delete();
            }
        }
    }
}
