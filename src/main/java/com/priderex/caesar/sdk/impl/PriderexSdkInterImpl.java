/*
 * Implements the device-id SDK entry points. init saves the app credentials and server URL to
 * preferences, starts a monitor service and, on first init, can check for a newer dynamic version.
 * getDeviceId and generateDeviceId validate the caller's context, store it in priderexBaseContext,
 * then answer from the in-memory cache or stored values, or ask the server through the did
 * controller singleton. The shared fields isRunning and runCount track outstanding server
 * responses, so overlapping calls are rejected or sent down a fast path, and the caller is
 * answered only when the counter holds its expected value. Failed network, timeout or URL requests
 * can register a connectivity receiver for background retry, which handleMessage later removes.
 */
package com.priderex.caesar.sdk.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;

import com.priderex.caesar.sdk.EnumTag;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.common.EGISSDKBaseController;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.InfoCollecter;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.common.PriderexLoadRunnable;
import com.priderex.caesar.sdk.dload.IPaegisMonitorService;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.dload.PriderexSdkInter;
import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.receiver.NetworkBroadcastReceiver;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that the Handler built on this instance in checkUpdate delivers
 * download results to handleMessage.
 */
public class PriderexSdkInterImpl implements Handler.Callback, PriderexSdkInter {

    /**
     * Returned by getVersion, sent as sdk_version in the update check and written as ver_stable
     * once a device id is obtained.
     */
    public static final String DEX_VERSION = "7.0.1";

    //is sdk init status
    private static boolean isInit = false;

    /**
     * Null until getDeviceId or generateDeviceId passes validation. The request paths,
     * saveStableVersion and the network receiver methods all read it, so those must not run before
     * one of these calls.
     */
    private PriderexBaseContext priderexBaseContext;

    /**
     * Taken from the download controller, or created by reflection in loadMonitorService. It can
     * stay null, which initMonitorSdk tolerates.
     */
    private IPaegisMonitorService monitorService;

    /**
     * In-memory did. It is filled from stored values or parsed from the server reply in
     * obtainFromServerOrUpdate, and getDeviceId() returns it as is, null before any fill.
     */
    private String currentDid;

    /**
     * Paired with currentDid. getDeviceId counts a cache hit only when both are non-empty.
     */
    private String currentScore;

    /**
     * Read only inside init, and only while the static isInit is still false.
     */
    private boolean isNeedHotUpdate = false;

    /**
     * Set in init. saveLatestVersion depends on it, so download results are only handled after
     * init has run.
     */
    private Context mContext;

    /**
     * True while a server request is outstanding. It is cleared when runCount drops to zero, or by
     * either obtainFromServerOrUpdate listener callback.
     */
    private boolean isRunning = false;

    /**
     * Number of listener callbacks still expected. A quick obtainFromServer adds 2, a normal one
     * or obtainFromServerOrUpdate adds 1, and completions decrement it back toward zero.
     */
    private int runCount = 0;

    /**
     * When true, a request that finally fails with a network, timeout or URL error registers a
     * connectivity receiver in clearFailedStatus.
     */
    private boolean isBgTry;

    public boolean isBgTry() {
        return isBgTry;
    }

    /**
     * Guards registerNetworkReceiver and unRegisterNetworkReceiver so the receiver is added or
     * removed at most once per cycle.
     */
    private boolean isRegisterNetworkReceiver = false;

    /**
     * Created with this instance. handleMessage compares its getTimes count against
     * NETWORKRETRYTIME to decide when to stop retrying.
     */
    private NetworkBroadcastReceiver networkBroadcastReceiver = null;

    /**
     * Indicates whether a newer dynamic version should be checked for on first init
     */
    public void setNeedHotUpdate(boolean needHotUpdate) {
        isNeedHotUpdate = needHotUpdate;
    }

    /**
     * Indicates whether this did should be tried in background or not if did obtaining failed
     */
    public void setBgTry(boolean bgTry) {
        isBgTry = bgTry;
        // Turning retry off removes any registered receiver. unRegisterNetworkReceiver does
        // nothing when none is registered.
        if (!bgTry) {
            unRegisterNetworkReceiver();
        }
    }

    @Override
    public String getVersion() {
        return DEX_VERSION;
    }

    @Override
    public void init(Context context, String appId, String appKey, String url, int type) {
        // Found by scanning running processes for our pid. It is null when the pid is not listed,
        // and a null name is treated like the main process below.
        String processName = getProcessName(context, android.os.Process.myPid());
        PriderexLogger.neccesary("PriderexSdkInterImpl instance init. " + isInit + " ,process:" + processName);
        this.mContext = context;
        monitorService = PriderexDloadController.getInstance(context).getMonitorService();
        // Falls back to building the monitor service by reflection. If that also fails,
        // monitorService stays null and monitor init is skipped.
        if (monitorService == null) {
            loadMonitorService();
        }

        // The rest runs only in processes whose name lacks the ":romoteservice" suffix, or whose
        // name could not be found.
        if (TextUtils.isEmpty(processName) || !processName.contains(":romoteservice")) {
            // save app id, and app key
            StringUtil.setParam(context, "cdseq", appId);
            StringUtil.setParam(context, "vrrr", appKey);
            // only parse url if it's valid url.
            if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
                PriderexDidController.HOST_URL = url;
            }
            // Stored in a static field, so a later init with another type overrides it for every
            // caller.
            PriderexDidController.versionType = type;
            // save host_url
            StringUtil.setParam(context, "url", PriderexDidController.HOST_URL);

            // Runs on every init, including repeated ones. Only the crash handler setup and the
            // version check below are limited to the first call.
            initDeviceId(context, appId, appKey, url, type);
            //as init to call twice, just check version info at first time.
            if (!isInit) {
                // inital exception handler
                CrashHandler.getInstance().init(context, appId, appKey);

                //如果需要动态更新，检查新版本
                if (isNeedHotUpdate) {
                    // checkNewVersion reads back the "url" parameter saved above, so it must stay
                    // after that save.
                    checkNewVersion(context, appId, appKey, type);
                }
            }
            // isInit is static, so a second instance in the same process also skips the first-time
            // work.
            isInit = true;
        }

    }

    /**
     * Any reflection failure is printed and leaves monitorService null. No exception reaches init.
     */
    private void loadMonitorService() {
        try {
            Class<?> monitorCls = Class.forName("com.priderex.caesar.sdk.monitor.MonitorService");
            Constructor<?> constructor = monitorCls.getConstructor();
            monitorService = (IPaegisMonitorService) constructor.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the stub already holds a uuid for this type, the monitor starts at once. Otherwise a
     * did request runs first and the monitor starts only on its success; a failure leaves the
     * monitor uninitialised.
     */
    private void initDeviceId(final Context context, final String appId, final String appKey,
                              final String url, int type) {
        HmMobileClientStub mobileClientStub = HmMobileClientStub.getInstant(context);
        String uuid = mobileClientStub.getUuid(context, type);
        final String sessionId;
        if (TextUtils.isEmpty(uuid)) {
            // A random 10-character session id. generateDeviceId would reject it only if
            // SESSIONID_MAX were 10 or lower.
            sessionId = StringUtil.generateMixString(10);
            // A fresh context built from the init arguments. The called method copies it into the
            // priderexBaseContext field once validation passes.
            PriderexBaseContext priderexBaseContext = new PriderexBaseContext(context);
            priderexBaseContext.setAppId(appId);
            priderexBaseContext.setAppKey(appKey);
            if (!TextUtils.isEmpty(url)) {
                priderexBaseContext.setDidServerUrl(url);
            }

            // Type 1 takes the session-based generateDeviceId path; any other type uses
            // getDeviceId.
            if (type == 1) {
                generateDeviceId(priderexBaseContext, sessionId, new PriderexDidCallback() {
                    @Override
                    public void actionSucceed(PriderexDidMessage message) {
                        initMonitorSdk(appId, appKey, url, context);
                    }

                    @Override
                    public void actionFailed(PriderexDidMessage message) {
                        // eat it
                    }
                });
            } else {
                getDeviceId(priderexBaseContext, new PriderexDidCallback() {
                    @Override
                    public void actionSucceed(PriderexDidMessage message) {
                        initMonitorSdk(appId, appKey, url, context);
                    }

                    @Override
                    public void actionFailed(PriderexDidMessage message) {
                        // eat it
                    }
                });
            }
        } else {
            initMonitorSdk(appId, appKey, url, context);
        }
    }

    /**
     * Both the immediate path and the did-success callbacks in initDeviceId land here.
     */
    private void initMonitorSdk(String appId, String appKey, String url, Context context) {
        if (monitorService != null) {
            monitorService.init(appId, appKey, url, context);
        }
    }

    /**
     * Validation fails with a log entry only, with no callback. Unlike the did methods, this does
     * not store the context in priderexBaseContext.
     */
    @Override
    public void setWebview(PriderexBaseContext priderexBaseContext, WebView webView) {
        //商家参数是否为空
        if (TextUtils.isEmpty(priderexBaseContext.getAppId()) || TextUtils.isEmpty(priderexBaseContext.getAppKey())
                || priderexBaseContext.getAppId().contains(" ") || priderexBaseContext.getAppKey().contains(" ")) {
            PriderexLogger.e("payegisdidsdk", "APPID或者APPKEY非法");
            return;
        }

        //开始调用日志
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(priderexBaseContext.getContext(),
                priderexBaseContext.getAppId(), priderexBaseContext.getAppKey());
        crashHandler.appendCrashLog("sdk start setWebview");

        //开始调用SDK内部方法
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        pgsSDKController.setWebview(priderexBaseContext, webView);

    }

    /**
     * Checks run in this order, each ending the call with its own failure status: credentials
     * (104), URL (CODE_URL_INVALID), tag (103), then busy (101). The credentials are saved before
     * the URL check, so they persist even when the URL is rejected.
     */
    @Override
    public void getDeviceId(PriderexBaseContext priderexBaseContext, PriderexDidCallback didCallback) {
        PriderexLogger.d("init", "sync sdk start excute");
        //商家参数是否为空
        if (TextUtils.isEmpty(priderexBaseContext.getAppId())
                || TextUtils.isEmpty(priderexBaseContext.getAppKey())
                || priderexBaseContext.getAppId().contains(" ")
                || priderexBaseContext.getAppKey().contains(" ")) {
            if (didCallback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(104);
                pgsMessage.setMessage("APPID or APPKEY is illegal.");
                didCallback.actionFailed(pgsMessage);
            }
            return;
        }

        // save key to preference
        StringUtil.setParam(priderexBaseContext.getContext(), "cdseq", priderexBaseContext.getAppId());
        StringUtil.setParam(priderexBaseContext.getContext(), "vrrr", priderexBaseContext.getAppKey());

        String url = priderexBaseContext.getDidServerUrl();
        // An empty url is allowed and keeps the current HOST_URL. A non-empty one must match
        // Patterns.WEB_URL.
        if (!TextUtils.isEmpty(url)) {
            if (Patterns.WEB_URL.matcher(url).matches()) {
                PriderexDidController.HOST_URL = url;
            } else {
                if (didCallback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(Constants.CODE_URL_INVALID);
                    pgsMessage.setMessage("The URL is invalid");
                    didCallback.actionFailed(pgsMessage);
                }
                return;
            }
        }

        // Saves HOST_URL, which may still come from an earlier call when this context has no URL.
        StringUtil.setParam(priderexBaseContext.getContext(), "url", PriderexDidController.HOST_URL);

        //开始调用日志
        PriderexLogger.eCreatenew("did init start", "did init start");

        //标签是否合法
        if (TextUtils.isEmpty(priderexBaseContext.getTag())) {
            // An empty tag defaults to OTHERS. A non-empty tag must equal one of the EnumTag names
            // exactly.
            priderexBaseContext.setTag(EnumTag.OTHERS.toString());
        } else {
            if (!isTagValid(priderexBaseContext.getTag())) {
                if (didCallback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(103);
                    pgsMessage.setMessage("tag is error");
                    didCallback.actionFailed(pgsMessage);
                }
                return;
            }
        }

        // Stored only after every validation has passed, so a rejected call leaves the previous
        // context in place.
        this.priderexBaseContext = priderexBaseContext;

        //开始调用日志
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(priderexBaseContext.getContext(), priderexBaseContext.getAppId(), priderexBaseContext.getAppKey());
        crashHandler.appendCrashLog("sdk start getDeviceId");

        // While a request is outstanding, the caller gets status 101 at once and no new request is
        // sent.
        if (isRunning) {
            if (didCallback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(101);
                pgsMessage.setMessage("sdk is initializing");
                didCallback.actionFailed(pgsMessage);
                PriderexLogger.e("return data to customer", "return data to customer (from mermery)" + new Date().toString());
            }
        } else {
            // Cleared by the obtainFromServerOrUpdate listener, which every branch below reaches.
            isRunning = true;

            // Memory hit: the caller gets success with the message "Success", not the did itself,
            // and reads values through getDeviceId() and getScore(). A background refresh with
            // nCallback false then updates the cache silently.
            if (!TextUtils.isEmpty(currentDid) && !TextUtils.isEmpty(currentScore)) {
                if (didCallback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(Constants.CODE_SUCCESS);
                    pgsMessage.setMessage("Success");
                    didCallback.actionSucceed(pgsMessage);
                    PriderexLogger.e("return data to customer", "return data to customer (from mermery)" + new Date().toString());
                }
                // nCallback = false，该回调不需要回调给客户，该回调结果只用于更新mermery中缓存的did值
                obtainFromServerOrUpdate(priderexBaseContext, didCallback, false);
            } else {
                //获取deviceId和repScore
                String deviceId = InfoCollecter.getStoredValue(priderexBaseContext.getContext(), "deviceId", 2);
                String repScore = InfoCollecter.getStoredValue(priderexBaseContext.getContext(), "repScore", 2);

                //本地保存有数据
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(repScore)) {
                    HmMobileClientStub mobileClientStub = HmMobileClientStub.getInstant(priderexBaseContext.getContext());

                    //未发生换机
                    if (!mobileClientStub.isDeviceChange(2)) {
                        // Loading the cache here means later calls take the memory-hit branch.
                        currentDid = deviceId;
                        currentScore = repScore;

                        PriderexLogger.e("did_from_store", "did_from_store: " + deviceId);
                        PriderexLogger.e("score_from_store", "score_from_store: " + repScore);
                        if (didCallback != null) {
                            PriderexLogger.e("return data to customer", "return data to customer (from local)" + new Date().toString());
                            PriderexDidMessage pgsMessage = new PriderexDidMessage();
                            pgsMessage.setStatus(Constants.CODE_SUCCESS);
                            pgsMessage.setMessage("Success");
                            didCallback.actionSucceed(pgsMessage);
                        }

                        //获取唯一标识
                        // nCallback = false，该回调不需要回调给客户，该回调结果只用于更新mermery中缓存的did值
                        obtainFromServerOrUpdate(priderexBaseContext, didCallback, false);
                    } else {//发生换机
                        //获取唯一标识
                        //nCallback = true，执行完毕后按正常逻辑返回
                        obtainFromServerOrUpdate(priderexBaseContext, didCallback, true);
                    }

                } else {//未获取到数据
                    //获取唯一标识
                    //nCallback = true，执行完毕后按正常逻辑返回
                    obtainFromServerOrUpdate(priderexBaseContext, didCallback, true);
                }
            }
        }
    }

    /**
     * Returns the cached did. It is null before any fill, and empty if the last server reply
     * lacked a deviceId.
     */
    @Override
    public String getDeviceId() {
        return currentDid;
    }

    @Override
    public String getScore() {
        return currentScore;
    }

    //session id must be given
    @Override
    public void generateDeviceId(PriderexBaseContext priderexBaseContext,
                                 String sessionid, PriderexDidCallback didCallback) {
        PriderexLogger.timeConsumeStat("async sdk start excute");
        PriderexLogger.neccesary("Sdk start generateDeviceId");
        if (TextUtils.isEmpty(priderexBaseContext.getAppId())
                || TextUtils.isEmpty(priderexBaseContext.getAppKey())
                || priderexBaseContext.getAppId().contains(" ")
                || priderexBaseContext.getAppKey().contains(" ")) {
            if (didCallback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(104);
                pgsMessage.setMessage("APPID or APPKEY is illegal.");
                didCallback.actionFailed(pgsMessage);
            }
            return;
        }

        // save key to preference
        StringUtil.setParam(priderexBaseContext.getContext(), "cdseq", priderexBaseContext.getAppId());
        StringUtil.setParam(priderexBaseContext.getContext(), "vrrr", priderexBaseContext.getAppKey());

        // For example, an empty session id, or one whose length equals SESSIONID_MAX or more, is
        // rejected with -306.
        if (TextUtils.isEmpty(sessionid) || sessionid.length() >= Constants.SESSIONID_MAX) {
            if (didCallback != null) {
                PriderexDidMessage pgsMessage = new PriderexDidMessage();
                pgsMessage.setStatus(-306);
                pgsMessage.setMessage("SessionId is blank or too long");
                didCallback.actionFailed(pgsMessage);
            }
            return;
        }

        String url = priderexBaseContext.getDidServerUrl();
        if (!TextUtils.isEmpty(url)) {
            if (Patterns.WEB_URL.matcher(url).matches()) {
                PriderexDidController.HOST_URL = url;
            } else {
                if (didCallback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(Constants.CODE_URL_INVALID);
                    pgsMessage.setMessage("The URL is invalid");
                    didCallback.actionFailed(pgsMessage);
                }
                return;
            }
        }

        // save host_url
        StringUtil.setParam(priderexBaseContext.getContext(), "url", PriderexDidController.HOST_URL);

        if (TextUtils.isEmpty(priderexBaseContext.getTag())) {
            priderexBaseContext.setTag(EnumTag.OTHERS.toString());
        } else {
            if (!isTagValid(priderexBaseContext.getTag())) {
                if (didCallback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(103);
                    pgsMessage.setMessage("Tag is error");
                    didCallback.actionFailed(pgsMessage);
                }
                return;
            }
        }

        this.priderexBaseContext = priderexBaseContext;
        // generateFastMake and obtainFromServer read the context from this field, so it must be
        // set before they are called below.
        this.priderexBaseContext.setSessionId(sessionid);

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(priderexBaseContext.getContext(), priderexBaseContext.getAppId(), priderexBaseContext.getAppKey());
        crashHandler.appendCrashLog("sdk start generateDeviceid");

        // calculate time consumption.
        PriderexLogger.timeConsumeStat("cost-check");
        HmMobileClientStub mobileClientStub = HmMobileClientStub.getInstant(priderexBaseContext.getContext());
        // The uuid is requested with type 1, matching the type used in this method's device-change
        // check and in obtainFromServer's request.
        String uuid = mobileClientStub.getUuid(priderexBaseContext.getContext(), 1);
        PriderexLogger.timeConsumeStat("cost-getUuid");
        PriderexLogger.neccesary("sdk start isRunning:" + isRunning + "," + runCount);
        // Treated as busy while either flag shows an outstanding request. With a known uuid the
        // caller is still served through the fast path, which leaves the counters alone; without
        // one the caller gets 101.
        if (isRunning || runCount > 0) {
            if (didCallback != null) {
                if (!TextUtils.isEmpty(uuid)) {
                    generateFastMake(didCallback, 1);
                } else {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(101);
                    pgsMessage.setMessage("sdk is initializing, please don't init repeatedly");
                    PriderexLogger.neccesary("sdk is initializing, please don't init repeatedly");
                    didCallback.actionFailed(pgsMessage);
                }
            }
        } else {
            // A known uuid on an unchanged device takes the quick request, which adds 2 to
            // runCount. A new uuid or a changed device takes the normal request, which adds 1.
            if (!TextUtils.isEmpty(uuid)) {
                PriderexLogger.e("uuid not null", "uuid not null uuid is " + uuid);
                if (!mobileClientStub.isDeviceChange(1)) {
                    obtainFromServer(didCallback, true, true);
                } else {
                    obtainFromServer(didCallback, true, false);
                }
            } else {
                PriderexLogger.e("uuid is null", "uuid is null");
                obtainFromServer(didCallback, true, false);
            }

            // The session id is persisted only on this non-busy path.
            isRunning = true;
            StringUtil.setParam(priderexBaseContext.getContext(), "sessionid", priderexBaseContext.getSessionId());
        }
    }

    //快决策
    private void generateFastMake(final PriderexDidCallback priderexDidCallback, int type) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        String realDeviceIdHOstUrl = priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("generateFastMake");
        // A URL in the context overrides the global HOST_URL before the request; an empty one
        // keeps it.
        if (!TextUtils.isEmpty(realDeviceIdHOstUrl)) {
            PriderexDidController.HOST_URL = realDeviceIdHOstUrl;
        }

        EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {

            @Override
            public void obtainSucceed(String message) {
                PriderexLogger.neccesary("obtainSucceed");
                if (priderexDidCallback != null) {
                    PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(Constants.CODE_SUCCESS);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainSucceed fast make");
                    priderexDidCallback.actionSucceed(pgsMessage);
                    //save stable version
                    saveStableVersion();
                }
            }

            @Override
            public void obtainFailed(int status, String message) {
                PriderexLogger.neccesary("obtainFailed :" + status);
                if (priderexDidCallback != null) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(status);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                    priderexDidCallback.actionFailed(pgsMessage);
                }
            }

        };
        // A new tid is generated before each request, as in the other two request paths.
        PriderexDidController.getInstance().generateTid();
        pgsSDKController.getDeviceIdFastMake(priderexBaseContext, obtainListener, type);
    }

    /**
     * did obtaining from server.
     *
     * @param nCallback   如果为true，该回调会回调给客户，如果为false，该回调不会回调给客户
     */
    private void obtainFromServer(final PriderexDidCallback didCallback, final boolean nCallback, final boolean quicky) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        String realDeviceIdHOstUrl = priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("async obtainFromServer nCallback:" + nCallback + " ,quick:" + quicky);
        // A URL in the context overrides the global HOST_URL; an empty one keeps it.
        if (!TextUtils.isEmpty(realDeviceIdHOstUrl)) {
            PriderexDidController.HOST_URL = realDeviceIdHOstUrl;
        }

        if (quicky) {
            runCount += 2;
        } else {
            runCount++;
        }

        PriderexLogger.neccesary("obtainFromServer isRunning:" + isRunning + "," + runCount);

        EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {

            @Override
            public void obtainSucceed(String message) {
                PriderexLogger.d("obtainSucceed count:" + runCount + " ,isquickly:" + quicky + " ,message:" + message);
                PriderexLogger.neccesary("Common obtainSucceed");
                if (didCallback != null) {
                    // Example of a quick request: runCount goes from 0 to 2, the first success
                    // sees 2 and notifies, then runCount drops to 1. A second success sees 1,
                    // stays silent and drops runCount to 0, which clears isRunning. If another
                    // request has raised the count, neither value matches and the caller is not
                    // told.
                    if (nCallback && ((runCount == 2 && quicky) || (runCount == 1 && !quicky))) {
                        PriderexLogger.i("obtainSucceed return data to customer", "return data to customer (from server)" + new Date().toString());
                        PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(Constants.CODE_SUCCESS);
                        pgsMessage.setMessage(message);

                        CrashHandler.getInstance().appendCrashLog("did obtainSucceed");
                        //收到did响应后，则解除间谍mac获取receiver
                        PriderexDidController.getInstance().unregisterReceiver();
                        //save stable verion
                        saveStableVersion();
                        didCallback.actionSucceed(pgsMessage);
                    }
                }

                // Every success decrements, whether or not the caller was notified. Reaching zero,
                // or a negative value, resets the state and removes the controller receiver.
                runCount--;
                if (runCount <= 0) {
                    isRunning = false;
                    runCount = 0;
                    PriderexDidController.getInstance().unregisterReceiver();
                    PriderexLogger.neccesary("obtainSucceed clear status");
                }
            }

            @Override
            public void obtainFailed(int status, String message) {
                PriderexLogger.neccesary("Common obtainFailed :" + status);
                if (didCallback != null) {
                    // Uses the same gate as success. clearFailedStatus runs on every branch, and
                    // on the notifying branch it runs before the callback, so the counters are
                    // already updated when the caller is told.
                    if (nCallback && ((runCount == 2 && quicky) || (runCount == 1 && !quicky))) {
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(status);
                        pgsMessage.setMessage(message);

                        CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                        clearFailedStatus(status);
                        didCallback.actionFailed(pgsMessage);
                    } else {
                        clearFailedStatus(status);
                    }
                } else {
                    clearFailedStatus(status);
                }
            }
        };
        PriderexDidController.getInstance().generateTid();
        //开始嗅探mac数据
        PriderexDidController.getInstance().registerReceiver(priderexBaseContext.getContext());

        // Sent with type 1 and the quicky flag.
        pgsSDKController.getDeviceId(priderexBaseContext, quicky, obtainListener, 1);
    }

    /**
     * Each failure decrements runCount. Only the failure that brings it to zero resets the flags
     * and may start background retry; for example, a quick request failing twice registers the
     * receiver only on the second failure.
     */
    private void clearFailedStatus(int status) {
        runCount--;
        if (runCount <= 0) {
            isRunning = false;
            runCount = 0;
            PriderexLogger.neccesary("obtainFailed :" + status);
            // Retry applies only when isBgTry is set and the status is a network, timeout or URL
            // error. Any other status just clears the state.
            if (isBgTry && (status == Constants.CODE_NETWORK_ERROR || status == Constants.CODE_TIMEOUT
                    || status == Constants.CODE_URL_INVALID)) {
                // we will try to obtain did in background.
                registerNetworkReceiver();
            }
        }
    }

    /**
     * get deviceId from server, and update mermery cache.
     */
    private void obtainFromServerOrUpdate(PriderexBaseContext priderexBaseContext, final PriderexDidCallback pDidCallback, final boolean nCallback) {
        PriderexDidController pgsSDKController = PriderexDidController.getInstance();
        String realDeviceIdHOstUrl = priderexBaseContext.getDidServerUrl();
        PriderexLogger.e("sync obtainFromServerOrUpdate nCallback:" + nCallback);
        if (!TextUtils.isEmpty(realDeviceIdHOstUrl)) {
            PriderexDidController.HOST_URL = realDeviceIdHOstUrl;
        }

        runCount++;

        EGISSDKBaseController.ObtainListener obtainListener = new EGISSDKBaseController.ObtainListener() {

            @Override
            public void obtainSucceed(String message) {
                // The running state is reset before parsing, so a malformed reply still frees the
                // SDK for the next call.
                runCount = 0;
                isRunning = false;
                PriderexLogger.e("sync version obtailsuccess:" + message);
                //收到did响应后，则解除间谍mac获取receiver
                PriderexDidController.getInstance().unregisterReceiver();

                try {
                    JSONObject obj = new JSONObject(message);
                    // optString yields an empty string for a missing key. A reply without these
                    // fields empties the cache, and the next getDeviceId then falls back to stored
                    // values.
                    currentDid = obj.optString("deviceId");
                    currentScore = obj.optString("repScore");

                    PriderexLogger.e("return data to customer", "return data to customer (from server)" + new Date().toString());

                    //将数据返回给用户
                    if (pDidCallback != null && nCallback) {
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(Constants.CODE_SUCCESS);
                        pgsMessage.setMessage("Success");
                        CrashHandler.getInstance().appendCrashLog("did obtainSucceed");
                        pDidCallback.actionSucceed(pgsMessage);
                    }
                } catch (JSONException e) {
                    //将数据返回给用户
                    if (pDidCallback != null && nCallback) {
                        PriderexDidMessage pgsMessage = new PriderexDidMessage();
                        pgsMessage.setStatus(Constants.CODE_DATA_FORMAT_ERROR);
                        pgsMessage.setMessage("Data format error");
                        CrashHandler.getInstance().appendCrashLog("did obtainFailed 数据格式错误");
                        pDidCallback.actionFailed(pgsMessage);
                    }
                }
            }

            @Override
            public void obtainFailed(int status, String message) {
                runCount = 0;
                isRunning = false;
                //收到did响应后，则解除间谍mac获取receiver
                PriderexDidController.getInstance().unregisterReceiver();

                //将数据返回给用户
                if (pDidCallback != null && nCallback) {
                    PriderexDidMessage pgsMessage = new PriderexDidMessage();
                    pgsMessage.setStatus(status);
                    pgsMessage.setMessage(message);
                    CrashHandler.getInstance().appendCrashLog("did obtainFailed" + message);
                    pDidCallback.actionFailed(pgsMessage);
                }
            }
        };
        PriderexDidController.getInstance().registerReceiver(priderexBaseContext.getContext());
        // quick is false and type is 2, matching the stored-value lookups in getDeviceId.
        pgsSDKController.getDeviceId(priderexBaseContext, false, obtainListener, 2);
    }

    /**
     * Registers at most once, guarded by the flag. It needs priderexBaseContext to be set, which
     * only happens in getDeviceId or generateDeviceId. Any exception is swallowed and leaves the
     * flag false.
     */
    private void registerNetworkReceiver() {
        try {
            if (!isRegisterNetworkReceiver) {
                PriderexLogger.i(this.getClass().getCanonicalName(), "register networkreceiver");
                networkBroadcastReceiver = new NetworkBroadcastReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                // Listens for connectivity changes. The receiver holds this instance, whose
                // isBgTry and handleMessage it can reach.
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                priderexBaseContext.getContext().registerReceiver(networkBroadcastReceiver, intentFilter);
                isRegisterNetworkReceiver = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Also clears isBgTry, so background retry stays off until setBgTry(true) is called again. The
     * flags are cleared before unregistering, so they are false even if unregisterReceiver throws.
     */
    private void unRegisterNetworkReceiver() {
        if (isRegisterNetworkReceiver) {
            isBgTry = false;
            isRegisterNetworkReceiver = false;
            try {
                PriderexLogger.i(this.getClass().getCanonicalName(), "unregister networkreceiver");
                priderexBaseContext.getContext().unregisterReceiver(networkBroadcastReceiver);
                networkBroadcastReceiver = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns false, so the Handler that wraps this callback still runs its own handleMessage
     * afterwards.
     */
    @Override
    public boolean handleMessage(Message msg) {
        //异步处理消息
        switch (msg.what) {
            case Constants.MESSAGE_MAKE_FINISHED:
                try {
                    Bundle bundle = msg.getData();
                    // The result arrives as a JSON string under "responseStr". Parse errors, or a
                    // missing "code", are swallowed and leave the receiver as it was.
                    JSONObject responseJson = new JSONObject(String.valueOf(bundle.get("responseStr")));
                    int code = responseJson.getInt("code");
                    // On a network, timeout or URL error, the receiver stays until its attempt
                    // count reaches NETWORKRETRYTIME. Any other code, success included, removes it
                    // at once.
                    if (code == Constants.CODE_NETWORK_ERROR || code == Constants.CODE_TIMEOUT
                            || code == Constants.CODE_URL_INVALID) {
                        if (networkBroadcastReceiver != null && networkBroadcastReceiver.getTimes() >= Constants.NETWORKRETRYTIME) {
                            unRegisterNetworkReceiver();
                        }
                    } else {
                        unRegisterNetworkReceiver();
                    }
                } catch (Exception e) {

                }
                break;
            case Constants.DOWNLOAD_SUCCESS:
                Bundle bundle = msg.getData();
                String version_info = String.valueOf(bundle.get("version_info"));
                // Stores the reported version in preferences as ver_latest.
                saveLatestVersion(version_info);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * if {@link EnumTag} contains the given tag, then return true.
     */
    private boolean isTagValid(String tag) {
        boolean ret = false;
        // Compares the tag against each EnumTag name with case-sensitive equals. Callers check for
        // an empty tag first, so null never reaches this method.
        for (EnumTag enumTag : EnumTag.values()) {
            if (tag.equals(enumTag.toString())) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * 释放消息接收
     */
    @Override
    @Deprecated
    public void destroy() {
        // Removes only the controller receiver. The connectivity receiver is handled separately
        // through setBgTry(false) or handleMessage.
        PriderexDidController.getInstance().unregisterReceiver();
    }

    /**
     * Uses mContext from init. Writes ver_latest with a synchronous commit and skips empty values.
     */
    private void saveLatestVersion(String version_info) {
        PriderexLogger.d("save latest version:" + version_info);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (!TextUtils.isEmpty(version_info)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ver_latest", version_info);
                //提交
                editor.commit();
            }
        }
    }

    /**
     * Records the version that has just given a device id as the stable one.
     */
    private void saveStableVersion() {
        // Needs priderexBaseContext, which the fast path and obtainFromServer both have set before
        // calling this.
        SharedPreferences sharedPreferences = priderexBaseContext.getContext()
                .getSharedPreferences("priderex_dload", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("ver_stable", getVersion()).commit();
    }

    /**
     * Posts the did, uuid, SDK version and dynamic version to the update endpoint through the
     * stub's request queue. A status of "1" with non-empty data starts checkUpdate, and errors are
     * only logged.
     */
    private void checkNewVersion(final Context context, final String appId, final String appKey, int type) {
        PriderexLogger.d("check new version");
        //get request queue
        RequestQueue mRequestQueue = HmMobileClientStub.getInstant(context).getRequestQueue(context);

        //build param map
        Map<String, String> params = new HashMap<String, String>();
        String did = StringUtil.getDeviceId(context, type);
        String uuid = StringUtil.getUuid(context, type);
        params.put("did", did);
        params.put("uuid", uuid);
        params.put("sdk_version", DEX_VERSION);
        params.put("dynamic_version", PriderexDloadController.getCurrentVersion());

        //build url string
        String host = (String) StringUtil.getParam(context, "url", "");
        if (TextUtils.isEmpty(host)) {
            PriderexLogger.e("The host is null");
        } else {
            // Unless the saved host contains one fixed address, it is replaced by a fixed service
            // host. A custom did URL therefore does not redirect the update check.
            if (!host.contains("203.0.113.46")) {
                host = "https://did-service.example/did";
            }
            String url = host + "/rest/update/sdk";

            Map<String, String> headMap = new HashMap<String, String>();
            headMap.put("app-type", "android");
            //添加时间戳
            headMap.put("timestamp", "" + System.currentTimeMillis());

            FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, 1, url, params, headMap,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            PriderexLogger.d("check new version response success:" + response.toString());
                            String status = response.optString("status");
                            // Any status other than "1", or an empty data field, is ignored
                            // without retry.
                            if ("1".equals(status)) {
                                String versionData = response.optString("data");

                                if (!TextUtils.isEmpty(versionData)) {
                                    //valid
                                    checkUpdate(appId, appKey, versionData);
                                }
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PriderexLogger.d("check new version response error:" + error.getCause());
                    error.printStackTrace();
                }
            });

            // Marks the request as needing auth. The appId and appKey passed to the request
            // constructor go with it.
            req.setNeedAuth(true);

            mRequestQueue.add(req);
        }
    }

    /**
     * The runnable gets a Handler built on this instance, so its messages come back through
     * handleMessage on the looper of the thread calling this.
     */
    private void checkUpdate(String appId, String appKey, String versionData) {
        PriderexLogger.d("check update start");
        PriderexLoadRunnable srr = new PriderexLoadRunnable(new Handler(this), appId, appKey, versionData);

        // The download runs on a new thread, not on the caller's thread.
        Thread downloadTask = new Thread(srr);
        downloadTask.start();
    }

    public PriderexBaseContext getPriderexBaseContext() {
        return priderexBaseContext;
    }

    /**
     * 返回给定进程id的进程名称
     */
    private static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
