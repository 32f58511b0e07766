package com.priderex.caesar.sdk.common;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one installed app's details; the short constants below are the JSON keys used by
 * getJSONObject.
 */
public class AppInfo {
	private static final String TAG = AppInfo.class.getSimpleName();
	private static final String APP_PACKAGE_NAME = "apn";
	private static final String APP_VERSION_NAME = "avn"; //应用版本号
	private static final String APP_NAME = "an";
	private static final String APP_CER_FINGERPRINT = "acf"; //应用签名
	private static final String APP_INSTALL_TIME = "it"; //应用安装时间
	private static final String APP_LAST_UPDATE_TIME = "lut";//应用最后更新时间
	private static final String APP_LAST_MODIFIED_TIME = "lmt";//应用文件最后修改时间
	private static final String IS_SYSTEM_APP = "isa";// 是否系统应用


	private String packageName;
	private String versionName;
	private String appName;
	private String appCerFingerprint;
	private long installedTime;
	private long updateTime;
	private long lastModified;
	private String fileMd5;
	private boolean isSystemApp;

	public String getAppCerFingerprint() {
		return appCerFingerprint;
	}
	public void setAppCerFingerprint(String appCerFingerprint) {
		this.appCerFingerprint = appCerFingerprint;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	/**
	 * @return the isSystemApp
	 */
	public boolean isSystemApp() {
		return isSystemApp;
	}
	/**
	 * @param isSystemApp the isSystemApp to set
	 */
	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}
	public long getInstalledTime() {
		return installedTime;
	}
	public void setInstalledTime(long installedTime) {
		this.installedTime = installedTime;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public String getFileMd5() {
		return fileMd5;
	}
	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}



	/**
	 * Uses the short keys; certificate fingerprint, MD5 and system flag are not included in this
	 * form.
	 */
	public JSONObject getJSONObject() {
		JSONObject jobj = new JSONObject();
		try {
			// JSONObject.put drops the key when the value is null, so a null name or version is
			// left out.
			jobj.put(APP_PACKAGE_NAME,packageName);
			jobj.put(APP_INSTALL_TIME,installedTime);
			jobj.put(APP_LAST_UPDATE_TIME,updateTime);
			jobj.put(APP_VERSION_NAME,versionName);
			jobj.put(APP_NAME,appName);
			jobj.put(APP_LAST_MODIFIED_TIME,lastModified);
		} catch (JSONException e) {
			PriderexLogger.e(TAG, TAG, e);
		}

		return jobj;

	}

	/**
	 * Long-key form; isSystem is always present as "Y" or "N".
	 */
	public JSONObject getJSONObject4Monitor() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("appName",appName);
			jobj.put("appPackage",packageName);
			jobj.put("appVersion",versionName);
			jobj.put("appCerFin",appCerFingerprint);
			if (isSystemApp) {
				jobj.put("isSystem","Y");
			}else{
				jobj.put("isSystem","N");
			}
		} catch (JSONException e) {
			PriderexLogger.e(TAG, TAG, e);
		}

		return jobj;

	}

	public String getJSONString(){
		return this.getJSONObject().toString();
	}

}
