package com.priderex.caesar.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.priderex.caesar.sdk.util.MD5Util;
import com.priderex.caesar.sdk.util.SignUtils;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds AppInfo lists and JSON from the PackageManager's installed packages.
 */
public class AppInfoProvider {
	private static final String TAG = AppInfo.class.getSimpleName();

	private Context context;
	private PackageManager packageManager;

	public AppInfoProvider(Context context) {
		super();
		this.context = context;
		packageManager = context.getPackageManager();
	}
	
	/**
	 * Any failure, such as an unknown package, is printed and yields a partly filled or empty
	 * object.
	 */
	public JSONObject getApp(String packageName){
		JSONObject resultJson = new JSONObject();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			String versionName = packageInfo.versionName;
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			
			String appName = appInfo.loadLabel(packageManager).toString();

			String sourceDir = appInfo.sourceDir;
			File file = new File(sourceDir);
			long lastModified = file.lastModified();
			
			resultJson.put("appPackage", packageName);
			resultJson.put("appName", appName);
			resultJson.put("appVersion", versionName);
			resultJson.put("appCerFin", SignUtils.getSignMd5(context, packageName));
			if (filterApp(appInfo)) {
				resultJson.put("isSystem", "Y");
			} else {
				resultJson.put("isSystem", "N");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultJson;
	}

	/**
	 * @param all true:获取全部非系统应用；false:最多获取3个非系统应用
	 */
	@SuppressLint("NewApi")
	public List<AppInfo> getAllApps(boolean all) {
		List<AppInfo> result = new ArrayList<AppInfo>();
		int count = 0;
		List<PackageInfo> packageInfos = packageManager
				.getInstalledPackages(0);
		for (PackageInfo packageInfo : packageInfos) {
			if(!all && count >= 3){
				break;
			}
			AppInfo myappinfo = new AppInfo();

			String packageName = packageInfo.packageName;
			long installedTime = packageInfo.firstInstallTime;
			long lastUpdateTime = packageInfo.lastUpdateTime;
			String versionName = packageInfo.versionName;

			ApplicationInfo appInfo = packageInfo.applicationInfo;
			if (filterApp(appInfo)) {
				continue;
			}

			String appName = appInfo.loadLabel(packageManager).toString();

			String sourceDir = appInfo.sourceDir;
			File file = new File(sourceDir);
			long lastModified = file.lastModified();

			myappinfo.setPackageName(packageName);
			myappinfo.setAppName(appName);
			myappinfo.setInstalledTime(installedTime);
			myappinfo.setUpdateTime(lastUpdateTime);
			myappinfo.setLastModified(lastModified);

			// Null version is stored as "" here, unlike the other list methods.
			if(versionName == null){
				versionName = "";
			}
			myappinfo.setVersionName(versionName);
			myappinfo.setSystemApp(false);

			result.add(myappinfo);
			count++;
		}
		return result;
	}

	@SuppressLint("NewApi")
	public List<AppInfo> getAllApps() {
		List<AppInfo> result = new ArrayList<AppInfo>();
		// 获取本应用包名
		String selfPackageName = context.getPackageName();

		List<PackageInfo> packageInfos = packageManager
				.getInstalledPackages(0);
		for (PackageInfo packageInfo : packageInfos) {
			AppInfo myappinfo = new AppInfo();

			String packageName = packageInfo.packageName;
			long installedTime = packageInfo.firstInstallTime;
			long lastUpdateTime = packageInfo.lastUpdateTime;
			String versionName = packageInfo.versionName;

			ApplicationInfo appInfo = packageInfo.applicationInfo;
			String appName = appInfo.loadLabel(packageManager).toString();

			String sourceDir = appInfo.sourceDir;
			File file = new File(sourceDir);
			long lastModified = file.lastModified();

			myappinfo.setPackageName(packageName);
			myappinfo.setAppName(appName);
			myappinfo.setInstalledTime(installedTime);
			myappinfo.setUpdateTime(lastUpdateTime);
			myappinfo.setLastModified(lastModified);

			myappinfo.setVersionName(versionName);
			myappinfo.setAppCerFingerprint(
					SignUtils.getSignMd5(context, packageName));

			if (filterApp(appInfo)) {
				myappinfo.setSystemApp(true);
			} else {
				myappinfo.setSystemApp(false);
			}

			// 添加应用列表时，过滤本应用包名对应的应用
			if(!selfPackageName.equals(packageName)){
				result.add(myappinfo);
			}

		}
		return result;
	}


	/**
	 * Hashes every non-system APK file, so this can be slow with many installed apps.
	 */
	public List<AppInfo> getAllAppsWithMd5() {
		List<AppInfo> result = new ArrayList<AppInfo>();

		List<PackageInfo> packageInfos = packageManager
				.getInstalledPackages(0);
		for (PackageInfo packageInfo : packageInfos) {
			AppInfo myappinfo = new AppInfo();

			String packageName = packageInfo.packageName;
			String versionName = packageInfo.versionName;

			ApplicationInfo appInfo = packageInfo.applicationInfo;
			if (filterApp(appInfo)) {
				continue;
			}

			String appName = appInfo.loadLabel(packageManager).toString();
			String sourceDir = appInfo.sourceDir;
			long installedTime = packageInfo.firstInstallTime;
			long lastUpdateTime = packageInfo.lastUpdateTime;
			File file = new File(sourceDir);
			long lastModified = file.lastModified();

			myappinfo.setInstalledTime(installedTime);
			myappinfo.setUpdateTime(lastUpdateTime);
			myappinfo.setLastModified(lastModified);

			String fileMd5 = MD5Util.md5sum(sourceDir);
			myappinfo.setFileMd5(fileMd5);
			myappinfo.setPackageName(packageName);
			myappinfo.setAppName(appName);

			myappinfo.setVersionName(versionName);
			myappinfo.setAppCerFingerprint(SignUtils.getSignFingerprintByPackageName(context, packageName));
			myappinfo.setSystemApp(false);
			result.add(myappinfo);
		}
		return result;
	}

	/**
	 * 判断是否为未经更新的系统应用
	 */
	public boolean filterApp(ApplicationInfo applicationInfo) {
		// 过滤系统应用
		if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) <= 0
				&& (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * 将应用信息列表转换为JSON数组字符串
	 */
	public String getJSONArrayString(List<AppInfo> list) {
		JSONArray jarray = new JSONArray();
		int count = list.size();
		JSONObject jobj;
		for (int i = 0; i < count; i++) {
			jobj = list.get(i).getJSONObject();
			try {
				jarray.put(i, jobj);
			} catch (JSONException e) {
				PriderexLogger.e(TAG, TAG, e);
			}
		}
		return jarray.toString();

	}

	public JSONArray getJSONArray(List<AppInfo> list) {
		JSONArray jarray = new JSONArray();
		int count = list.size();
		JSONObject jobj;
		for (int i = 0; i < count; i++) {
			jobj = list.get(i).getJSONObject();
			try {
				jarray.put(i, jobj);
			} catch (JSONException e) {
				PriderexLogger.e(TAG, TAG, e);
			}
		}
		return jarray;

	}

	public JSONArray getJSONArray4Monitor(List<AppInfo> list) {
		JSONArray jarray = new JSONArray();
		int count = list.size();
		JSONObject jobj;
		for (int i = 0; i < count; i++) {
			jobj = list.get(i).getJSONObject4Monitor();
			try {
				jarray.put(i, jobj);
			} catch (JSONException e) {
				PriderexLogger.e(TAG, TAG, e);
			}
		}
		return jarray;

	}

}
