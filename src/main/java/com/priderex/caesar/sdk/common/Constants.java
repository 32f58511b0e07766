/*
 * Collects the shared names and numbers of the SDK: HTTP settings, JSON keys for requests and
 * responses, policy names, detection type codes, handler message codes and warning texts for
 * users. As interface fields they are all implicitly public static final constants. Extending
 * ErrorCode lets any class that implements or names this interface reach the error codes too.
 */
package com.priderex.caesar.sdk.common;

public interface Constants extends ErrorCode {

    /**
     * Because this is a constant false, branches guarded by it never run unless this value is
     * changed.
     */
    public boolean DEBUG_FLAG = false;

    /* http */
    public String REQUEST_POST = "post";
    public String REQUEST_GET = "get";
    public int CONN_WHAT = 10;
    /**
     * 10 * 1000 = 10000 ms, a 10-second timeout.
     */
    public int TIMEOUTINTERVAL = 10 * 1000;// milliseconds
    public String BUNDLEKEY = "responseStr";

    public String UUID = "uuid";
    public String TIMESTAMP = "timestamp";
    public String TIMESTR = "timeStr";
    public String PARTNER_CODE = "partnerCode";
    public String APPLICATION_ID = "applicationId";
    public String SESSION_ID = "sessionId";
    public int SESSIONID_MAX = 128;

    public int RETRY = 2;
    public int NETWORKRETRYTIME = 5;

    /* COMMON */
    public String ANDROID = "Android";

    /* Policy constants */
    public String POLICY_PROXY = "proxy_policy";
    public String POLICY_ATTACK = "attack_policy";
    public String POLICY_ENVI = "environment_policy";

    /* security staff */
    public String SIGNATURE = "signature";
    public String SECRET_KEY = "securityKey";

    /* response constants */
    public String STATU = "status";
    public String KEY_CODE = "code";
    public String KEY_DATA = "data";
    public String KEY_LEVEL = "level";
    public String KEY_MESSAGE = "message";
    public String KEY_ERROR_MESSAGE = "errorMessage";
    public String KEY_UNKNOW_ERROR = "unknow error";
    /**
     * Status values are strings, so compare them with equals("1") rather than against integers.
     */
    public String SUCCESS_STATUS = "1";
    public String ERROR_STATUS = "0";
    public String KEY_FLAG = "flag";
    public String HIJACK = "isHijack";
    public String REPACKAGE = "rePackage";
    public String PROXY = "isProxy";
    public String DEBUG = "isDebug";
    public String DEXHOOK = "dexHook";
    public String SOHOOK = "soHook";
    public String SCREENSHOT = "screenShot";
    public String ACCELERATOR = "isAccelerator";
    public String HOSTCHEAT = "hostCheat";
    public String SHAREDPREFS = "isDeleteSp";
    public String LOCATIONCHEAT = "locationCheat";

    /**
     * DEVICE_ID and DEVICEID below hold the same "deviceId" key, so either name reads or writes
     * the same JSON field.
     */
    public String DEVICE_ID = "deviceId";
    public String USERID = "userId";
    public String EVENT_TYPE = "event_type";


    public String IGNORE_MAKE = "ignore_make";
    public String KEY_INTENT_MAKE = "obtain_key";
    /**
     * MSG_RUNSTATE (101), the MESSAGE_ codes 0 to 2, CONN_WHAT (10) and DOWNLOAD_SUCCESS (20) are
     * all distinct, so one handler can switch on them without clashes.
     */
    public int MSG_RUNSTATE = 101;
    public int MESSAGE_BATTERY_CHANGE = 0;
    public int MESSAGE_MAKE_FINISHED = 1;
    public int MESSAGE_FAST_MAKE_FINISHED = 2;
    public int DOWNLOAD_SUCCESS = 20;

    public String APP_LIST = "appList";
    public String SDK_TYPE = "sdk_type";
    public String TYPE = "type";
    public String APPSTATE = "appState";
    public String DEVICEID = "deviceId";
    public String NETWORKINFO = "networkInfo";
    public String SYSTEMINFO = "systemInfo";
    public String ENVIROMMENTINFO = "environmentalInfo";
    public String CURRENTAPPINFO = "currentAppInfo";
    public String ATTACKMONITOR = "attackMonitor";
    public String REP_SCORE = "repScore";

    /* type */
    public int TYPE_ENVI = 0;
    public int TYPE_MONITOR = 1;
    public int TYPE_HIJACK = 2;
    public int TYPE_HOOKDEBUG = 3;
    public int TYPE_REPACKAGE = 4;
    public int TYPE_SCREEENSHOT = 5;
    public int TYPE_ACCELERATORTOOLS = 6;
    public int TYPE_PROXY = 7;
    public int TYPE_HOSTS = 8;
    public int TYPE_LOCATION = 9;
    public int TYPE_SHAREDPREFS = 10;

    /* action type */
    public String ACTION_NOTICE = "popupNotice"; //tip popup
    /**
     * Matching must use exact equals, because "NoticeAndQuit" is the tail of "notNoticeAndQuit"
     * and endsWith or contains checks would confuse the two.
     */
    public String ACTION_QUIT = "notNoticeAndQuit"; //notTip exit
    public String ACTION_NOTICE_QUIT = "NoticeAndQuit";//tip appState, and exit app

    /* message prompt */
    public String MESSAGE_HIJACK = "疑似非本应用页面，请谨慎使用！";
    public String MESSAGE_HIJACK_EN = "Suspected is not this application page, please use carefully.";
    public String MESSAGE_REPACKAGE = "疑似非正版应用，建议从正规渠道下载！";
    public String MESSAGE_REPACKAGE_EN = "Suspected non-genuine application, it is recommended to download from regular channels.";
    public String MESSAGE_PROXY = "网络存在异常，请谨慎使用！";
    public String MESSAGE_PROXY_EN = "The network is abnormal. Please use it with caution.";
    public String MESSAGE_OTHER = "应用疑似受到攻击，建议退出！";
    public String MESSAGE_OTHER_EN = "Applications suspected of being under attack are advised to quit.";
}
