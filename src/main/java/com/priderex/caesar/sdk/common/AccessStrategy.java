package com.priderex.caesar.sdk.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores one JSON record split across partNum (5) property files on external storage, keyed by the
 * hash of PriderexDidController.HOST_URL and a type, and reports which device fields changed
 * against it.
 */
@TargetApi(9)
public class AccessStrategy {

	private static final String TAG = AccessStrategy.class.getSimpleName();
	private static final String KEY = "dst";
	/**
	 * Number of pieces the encoded JSON is split into; reads and writes must agree on this count.
	 */
	private static final int partNum = 5;

	/**
	 * 不同的设备号的URL 对应不同的存储键值；
	 * */
	private static final String[] DEFAULT_DEVICEID_HOST_URLS_PREFIX = {"",
		"https://pws.service-a.example/did", 
		"https://pws.service-b.example/did",
		"http://cloud.service-b.example/did",
		"http://did.service-c.example"};

	/**
	 * Same hosts as the prefix list but without the leading empty entry, so only a real host
	 * matches here.
	 */
	private static final String[] DEFAULT_DEVICEID_HOST_URLS = {
		"https://pws.service-a.example/did", 
		"https://pws.service-b.example/did",
		"http://cloud.service-b.example/did",
		"http://did.service-c.example"};
	
	/**
	 * Exact string match only; a host with a trailing slash or other case is not treated as a
	 * default one.
	 */
	private static boolean isDefaultDeviceIdHostUrl(String url) {
		boolean isDefaultDeviceIdHostUrl = false;
		for (String defaultDeviceIdHostUrl : DEFAULT_DEVICEID_HOST_URLS) {
			if (url.equals(defaultDeviceIdHostUrl)) {
				isDefaultDeviceIdHostUrl = true;
				break;
			}
		}
		return isDefaultDeviceIdHostUrl;
	}

	/**
	 * 获取设备文件列表
	 */
	private static ArrayList<String> getFileListValues3_4(int type) {
		String fileRoot = android.os.Environment.getExternalStorageDirectory()
				.toString();
		// 把URL的哈希值带入参数库中
		String hashCodeOfDeviceIdHostUrl = "" + PriderexDidController.HOST_URL.hashCode();

		return NativeStoreStrategy.getFileListValues3_4(fileRoot,
				hashCodeOfDeviceIdHostUrl,type);
	}

	/**
	 * 删除所有文件
	 */
	public static void deleteFileList3_4(int type) {
		try {
			String fileRoot = android.os.Environment
					.getExternalStorageDirectory().toString();
			// 把URL的哈希值带入参数库中
			String hashCodeOfDeviceIdHostUrl = "" + PriderexDidController.HOST_URL.hashCode();
			NativeStoreStrategy.deleteFileList3_4(fileRoot,
					hashCodeOfDeviceIdHostUrl,type);
		} catch (Exception e) {
			PriderexLogger.e(TAG, "deleteFileList3_4", e);
		}
	}

	/**
	 * 保存值到指定文件中
	 * 
	 * @param saveValue
	 * @param pos
	 */
	private static void saveFile3_4(String saveValue, int pos, int type) {
		String fileRoot = android.os.Environment.getExternalStorageDirectory()
				.toString();
		// 把URL的哈希值带入参数库中
		String hashCodeOfDeviceIdHostUrl = "" + PriderexDidController.HOST_URL.hashCode();

		NativeStoreStrategy.saveFile3_4(fileRoot, saveValue, pos,
				hashCodeOfDeviceIdHostUrl, type);
	}

	/**
	 * Counts as first install when the stored value is null or empty, which includes an unreadable
	 * or missing store.
	 */
	private static boolean isFirstInstalled(Context context, String key, int type) {
		String temp = getStoredValue(context, key, type);

		if (temp == null || "".equals(temp)) {
			return true;
		}

		return false;
	}

	/**
	 * return true:第一次安装；false:非第一次安装
	 * */
	public static boolean isFirstInstalled(Context context, int type) {
		// Only the presence of this one stored key decides first install; nothing else in the
		// record is checked.
		return isFirstInstalled(context, InforEntity.KEY_APP_TYPE, type);
	}

	/**
	 * 获取与本地保存值相比发生变化的参数，并保存新出现的参数
	 */
	public static String getKeyParams(Context ctx, Map<String, String> map, int type) {
		Map<String, String> props = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		Map<String, String> list = getSaveMap(ctx, type);
		// getSaveMap never returns null, so in practice only a null input map gives "".
		if (map == null || list == null) {
			return "";
		}
		if (map.containsKey("uuid")) {
			// Removes uuid from the caller's own map, so the caller sees it gone afterwards.
			map.remove("uuid");
		}
		Set<String> key = map.keySet();
		for (Iterator<String> it = key.iterator(); it.hasNext();) {
			String newsprop = it.next();
			if (list.containsKey(newsprop)) {
				String value = list.get(newsprop);
				// Existing keys are compared but never overwritten here; only keys absent from the
				// store are saved.
				if (!value.equals(map.get(newsprop))) {
					try {
						json.put(newsprop, list.get(newsprop));
					} catch (JSONException e) {
						PriderexLogger.e(TAG, "getKeyParams", e);
					}
				}
			}
			else {
				// Empty or null current values are neither reported nor stored for new keys.
				if (map.get(newsprop) != null && !"".equals(map.get(newsprop))) {
					try {
						json.put(newsprop, "");
					} catch (JSONException e) {
						PriderexLogger.e(TAG, "getKeyParams", e);
					}
					props.put(newsprop, map.get(newsprop));
				}
			}
		}
		if (!props.isEmpty()) {
			saveStoredValue(ctx, props, type);
		}
		PriderexLogger.e(TAG, "changelist" + json.toString());
		return json.toString();
	}

	/**
	 * 只较验指定KEY的设备信息变化
	 * */
	public static JSONObject getKeyParamsJSON(Context ctx, Map<String, String> map, int type) {
		Map<String, String> props = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		// 获取原始设备信息数据
		Map<String, String> orignialMap = getSaveMap(ctx, type);
		if (map == null || orignialMap == null) {
			return null;
		}
		// 去除多余的键
		if (map.containsKey("uuid")) {
			map.remove("uuid");
		}

		// 初始化需较验的值的KEY
		Set<String> key2Check = initChangeKeySet();

		// 循环遍历需较验的键值对
		Set<String> key = map.keySet();

		for (Iterator<String> it = key.iterator(); it.hasNext();) {
			String newsprop = it.next();
			// 需较验的键值进行较验
			if (key2Check.contains(newsprop)) {

				if (orignialMap.containsKey(newsprop)) {
					// 如果原始值和当前值不匹配
					String value = orignialMap.get(newsprop);
					if (!value.equals(map.get(newsprop))) {
						try {
							// 将原始不匹配的值保存到变化数组中
							json.put(newsprop, orignialMap.get(newsprop));
						} catch (JSONException e) {
							PriderexLogger.e(TAG, "getKeyParamsJSON", e);
						}
					}
				}
				else {
					// 设备信息数据中不存在，但当前设备信息数组存在该KEY
					if (map.get(newsprop) != null
							&& !"".equals(map.get(newsprop))) {
						try {
							// 将该KEY放入变化数组中，值置为空字符串
							json.put(newsprop, "");
						} catch (JSONException e) {
							PriderexLogger.e(TAG, "getKeyParamsJSON", e);
						}
						// 记录需要保存的新值
						props.put(newsprop, map.get(newsprop));
					}
				}
			}
		}
		if (!props.isEmpty()) {
			saveStoredValue(ctx, props, type);
		}

		// 回收需较验KEY数据
		key2Check.clear();
		PriderexLogger.e(TAG, "changelist" + json.toString());
		return json;
	}

	/**
	 * 需较验的KEY集合
	 * */
	private static Set<String> initChangeKeySet() {
		Set<String> key2Check = new HashSet<String>();

		key2Check.add("android_id");
		key2Check.add("android_serialno");
		key2Check.add("board");
		key2Check.add("brand");
		key2Check.add("camera_count");
		key2Check.add("camera_size");
		key2Check.add("cpu");
		key2Check.add("cpu_count");
		key2Check.add("cpu_name");
		key2Check.add("device");
		key2Check.add("disk_space");
		key2Check.add("display");
		key2Check.add("fingerprint");
		key2Check.add("host_name");
		key2Check.add("imei_code");
		key2Check.add("mac_address");
		key2Check.add("manufacturer");
		key2Check.add("phone_no");
		key2Check.add("platform");
		key2Check.add("product");
		key2Check.add("screen_res");
		key2Check.add("serialnumber");
		key2Check.add("sim_imsi");

		return key2Check;
	}

	/**
	 * 从本地文件获取设备信息数据
	 * */
	private static Map<String, String> getSaveMap(Context ctx, int type) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// 读取文件并解码返回string
			String jsonstr = getStroedContent(type);
			// The "" + turns a null read into the literal text "null" before decoding.
			jsonstr = NativeStoreStrategy.decodeJSONVersion3_4("" + jsonstr);
			// 转换json
			JSONObject json = new JSONObject(jsonstr);

			// 取出数据
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, json.getString(key));
			}
		} catch (JSONException e) {
			PriderexLogger.e(TAG, "getSaveMap", e);
		}
		return map;
	}

	/**
	 * 获取本地设备信息中值不为空的项
	 */
	public static Map<String, String> getKeyInfo(Context ctx) {
		HmMobileClientStub mobileClientStub = HmMobileClientStub
				.getInstant(ctx);
		// Two separate calls; props is what gets filtered and returned, nowValues only drives which
		// keys to drop.
		Map<String, String> nowValues = mobileClientStub.getInfoMapLocal();
		Map<String, String> props = mobileClientStub.getInfoMapLocal();
		if (props.containsKey("uuid")) {
			props.remove("uuid");
		}
		if (nowValues != null) {
			Set<String> key = nowValues.keySet();
			for (Iterator<String> it = key.iterator(); it.hasNext();) {
				String newsprop = it.next();
				if (nowValues.get(newsprop) == null
						|| "".equals(nowValues.get(newsprop))) {
					// Removing from props while iterating nowValues works only if the two calls
					// return distinct maps.
					props.remove(newsprop);
				}
			}
		}
		return props;
	}

	/**
	 * 假设KEY只有一个
	 */
	public static String getStoredValue(Context context, String key, int type) {
		List<String> keys = new ArrayList<String>();
		keys.add(key);
		Map<String, String> map = getStoredValue(context, keys, type);
		return map.get(key);
	}

	/**
	 * 查找需要保存的参数
	 */
	public static Map<String, String> getStoredValue(Context context,
			List<String> keys, int type) {
		HashMap<String, String> map = new HashMap<String, String>();

		String jstr = getStroedContent(type);

		jstr = NativeStoreStrategy.decodeJSONVersion3_4(jstr);

		// The empty check runs before the null check, so a null decode result reaches the second
		// test without error.
		if ("".equals(jstr) || jstr == null) {
			return map;
		}
		try {

			JSONObject jobj = new JSONObject(jstr);

			int count = keys.size();

			// Every requested key gets an entry, "" when absent, so callers cannot tell a missing
			// key from an empty value.
			for (int i = 0; i < count; i++) {
				String value = "";
				String key = keys.get(i);

				if (jobj.has(key)) {
					value = jobj.getString(key);
				}
				map.put(key, value);
			}
		} catch (JSONException e) {
			PriderexLogger.e(TAG, "getStoredValue", e);
		}

		return map;
	}

	/**
	 * 从文件中读取需要保存的信息
	 */
	private static String getStroedContent(int type) {

		// Always empty here, so the branch at the default-prefix loop is the one taken.
		String didHostUrl = "";
		ArrayList<String> listValues = getFileListValues3_4(type);

		int len = listValues.size();

		String[] partsValues = new String[len];

		for (int i = 0; i < len; i++) {
			String contents = listValues.get(i);
			try {

				if (null == contents || "".equals(contents)) {
					partsValues[i] = "";
					continue;
				}

				StringReader sr = new StringReader(contents);
				Properties p = new Properties();
				p.load(sr);

				String valueStr = "";

				if (didHostUrl == null || "".equals(didHostUrl)
						|| isDefaultDeviceIdHostUrl(didHostUrl)) {
					// Tries "dst" first, then "dst" plus each known host, taking the first
					// non-empty value.
					for (String prefix : DEFAULT_DEVICEID_HOST_URLS_PREFIX) {
						valueStr = p.getProperty(KEY + prefix, "");
						if (!TextUtils.isEmpty(valueStr)) {
							break;
						}
					}
				}
				else {
					valueStr = p.getProperty(KEY + didHostUrl, "");

				}

				partsValues[i] = valueStr;

				sr.close();
			} catch (IOException e) {
				PriderexLogger.e(TAG, "getStroedContent", e);
			}
		}

		String[] orignialArray = new String[partsValues.length];

		String targetStr = NativeStoreStrategy.splitArray(partsValues,
				partNum, orignialArray);

		if (targetStr != null && !"".equals(targetStr)) {
			saveStroedContent(orignialArray, type);
		}

		return targetStr;

	}

	/**
	 * 假设KEY只有一个
	 */
	public static void saveStoredValue(Context context, String value,
			String key, int type) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		saveStoredValue(context, map, type);
	}

	/**
	 * Reads, merges the given entries over the stored JSON, re-encodes and splits it into partNum
	 * pieces; an empty map writes nothing.
	 */
	public static void saveStoredValue(Context context, Map<String, String> map, int type) {
		if (map.isEmpty()) {
			return;
		}
		String jstr = getStroedContent(type);
		jstr = NativeStoreStrategy.decodeJSONVersion3_4(jstr);
		String content = "";
		try {

			JSONObject jobj = new JSONObject();
			if (jstr != null && !"".equals(jstr)) {
				jobj = new JSONObject(jstr);
			}

			Set<java.util.Map.Entry<String, String>> set = map.entrySet();

			for (Iterator<Map.Entry<String, String>> it = set.iterator(); it
					.hasNext();) {
				Map.Entry<String, String> entry = it.next();

				String key = entry.getKey();

				jobj.put(key + "", entry.getValue());
			}

			content = jobj.toString();
			content = NativeStoreStrategy.encodeJSONVersion3_4("" + content);
		} catch (JSONException e) {
			PriderexLogger.e(TAG, "saveStoredValue", e);
		}
		String[] partsValues = NativeStoreStrategy.splitString(content,
				partNum);

		saveStroedContent(partsValues, type);

	}

	/**
	 * 保存到文件中
	 */
	private static void saveStroedContent(String[] partsValues, int type) {

		// Nothing is written when the first piece is empty, so a blank record never overwrites
		// existing files.
		if (partsValues[0] == null || "".equals(partsValues[0])) {
			return;
		}

		String didHostUrl = "";
		ArrayList<String> listValues = getFileListValues3_4(type);

		int len = listValues.size();

		for (int i = 0; i < len; i++) {

			String contents = listValues.get(i);
			try {

				StringReader sr = new StringReader(contents);
				Properties p = new Properties();
				p.load(sr);

				// Assumes partsValues has at least as many entries as there are part files.
				String valueStr = partsValues[i];

				if (didHostUrl == null || "".equals(didHostUrl)
						|| isDefaultDeviceIdHostUrl(didHostUrl)) {
					// Writes under plain "dst", the first key the read path tries.
					p.setProperty(KEY, valueStr);
				} else {
					p.setProperty(KEY + didHostUrl, valueStr);
				}

				StringWriter sw = new StringWriter();
				p.store(sw, "");

				String saveValue = sw.getBuffer().toString();

				saveFile3_4(saveValue, i, type);

				sr.close();
				sw.close();
			} catch (IOException e) {
				PriderexLogger.e(TAG, "saveStroedContent", e);
			}
		}
	}

}
