/*
 * Holds one collected set of device and app attributes as a key-to-value map. The public constants
 * are the string keys that callers pass to addInfo and getValue. toString renders the whole map as
 * one "key:value" line per entry. The class only stores what it is given and checks neither keys
 * nor values.
 */
package com.priderex.caesar.sdk.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InforEntity {

    /**
     * Several constant names differ from their key strings: this one is stored as "source_name",
     * not "channel".
     */
    public static final String KEY_CHANNEL = "source_name";
    public static final String KEY_BRAND = "brand";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_BOARD = "board";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_PRODUCT = "product";
    public static final String KEY_MAC_ADDRESS = "mac_address";
    public static final String KEY_ANDROID_ID = "android_id";
    public static final String KEY_DISPLAY = "display";
    public static final String KEY_OPENGL_VERSION = "opengl_version";
    public static final String KEY_SDK_VERSION = "sdk_version";
    public static final String KEY_SDK_SYNC_MODE = "sdk_synchro_mode";
    public static final String KEY_NETWORK_OPERATOR = "network_operator";
    public static final String KEY_NETWORK_OPERATOR_NAME = "network_operator_name";
    /**
     * Wi-Fi connection attributes, plus the scan list stored under "wifi_scan_list".
     */
    public static final String KEY_WIFI_SSID = "wifi_ssid";
    public static final String KEY_WIFI_BSSID = "wifi_bssid";
    public static final String KEY_WIFI_LINKSPEED = "wifi_linkspeed";
    public static final String KEY_WIFI_RSSI = "wifi_rssi";
    public static final String KEY_WIFI_NETWORK_ID = "wifi_network_id";
    /**
     * The constant is spelled KEY_WIFE_IP_ADDRESS, but the key string is "wifi_ip_address".
     */
    public static final String KEY_WIFE_IP_ADDRESS = "wifi_ip_address";
    public static final String KEY_WIFI_LIST = "wifi_scan_list";
    public static final String KEY_IP_ADDRESS = "ip_address";
    public static final String KEY_PROXY_IP = "proxy_ip";
    public static final String KEY_PROVIDER = "provider";
    public static final String KEY_APP_NAME = "app_name";
    public static final String KEY_APP_PACKAGE_NAME = "app_package_name";
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_INSTALLED_APPS = "installed_apps";
    public static final String KEY_APP_TYPE = "app_type";
    public static final String KEY_APP_SIGNATURE = "app_signature";
    /**
     * IMSI and IMEI keys, each with a second "_sub" variant.
     */
    public static final String KEY_IMSI = "sim_imsi";
    public static final String KEY_IMSI_SUB = "sim_imsi_sub";
    public static final String KEY_IMEI_CODE = "imei_code";
    public static final String KEY_IMEI_CODE_SUB = "imei_code_sub";
    public static final String KEY_NET_TYPE = "network_type";
    public static final String KEY_IS_PROXY = "is_proxy";
    public static final String KEY_IS_VPN = "is_vpn";
    public static final String KEY_IS_ROOT = "is_root";
    /**
     * Battery attributes are kept as separate keys, with "battery_info" as one more key alongside
     * them.
     */
    public static final String KEY_BATTERY_LEVEL = "battery_level";
    public static final String KEY_BATTERY_SCALE = "battery_scale";
    public static final String KEY_BATTERY_VOLTAGE = "battery_voltage";
    public static final String KEY_BATTERY_TEMPERATURE = "battery_temperature";
    public static final String KEY_BATTERY_TECHNOLOGY = "battery_technology";
    public static final String KEY_BATTERY_PLUGGED = "battery_plugged";
    public static final String KEY_BATTERY_STATUS = "battery_status";
    public static final String KEY_BATTERY_HEALTH = "battery_health";
    public static final String KEY_BATTERY_PRESENT = "battery_present";
    public static final String KEY_BATTERY_INFO = "battery_info";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_TIME_ZONE = "time_zone";
    /**
     * The key string is "system_uptime", not "system_time".
     */
    public static final String KEY_SYSTEM_TIME = "system_uptime";
    public static final String KEY_LOCAL_TIME = "local_time";
    public static final String KEY_CPU_COUNT = "cpu_count";
    public static final String KEY_CPU_FREQ = "cpu_frequency";
    public static final String KEY_TOTAL_MEMORY = "total_memory";
    public static final String KEY_DISK_SPACE = "disk_space";
    public static final String KEY_FREE_DISK_SPACE = "free_disk_space";
    public static final String KEY_SCREEN_RES = "screen_res";
    public static final String KEY_BLUETOOTH_ADDRESS = "bluetooth_address";
    public static final String KEY_OS_NAME = "os_name";
    public static final String KEY_OS_VERSION = "os_version";
    public static final String KEY_KERNEL_VERSION = "kernel_version";
    public static final String KEY_KERNEL_QEMU = "kernel_qemu";
    /**
     * The key string is "serialnumber", with no "sim" prefix.
     */
    public static final String KEY_SIM_SERIAL_NUMBER = "serialnumber";
    public static final String KEY_TAG = "tag";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SENSOR = "sensor";
    public static final String KEY_CPU_NAME = "cpu_name";
    public static final String KEY_PLATFORM = "platform";
    /**
     * The bs_ keys share one "bs_" prefix: type, ci, psc, cid, lac and rssi here, and pci, tac and
     * sid further down.
     */
    public static final String KEY_BS_TYPE = "bs_type";
    public static final String KEY_BS_CI = "bs_ci";
    public static final String KEY_BS_PSC = "bs_psc";
    public static final String KEY_BS_CID = "bs_cid";
    public static final String KEY_BS_LAC = "bs_lac";
    public static final String KEY_BS_RSSI = "bs_rssi";
    public static final String KEY_IS_EMULATOR = "is_emulator";
    /**
     * Same string "uuid" as InfoCollecter.KEY_UUID, so both refer to the same map key.
     */
    public static final String KEY_UUID = "uuid";
    public static final String KEY_BS_PCI = "bs_pci";
    public static final String KEY_BS_TAC = "bs_tac";
    public static final String KEY_BS_SID = "bs_sid";
    public static final String KEY_RADIO = "radio";
    public static final String KEY_FINGERPRINT = "fingerprint";
    public static final String KEY_SUPPORTED_ABIS = "supported_abis";
    public static final String KEY_SUPPORTED_32_ABIS = "supported_abis_32";
    public static final String KEY_SUPPORTED_64_ABIS = "supported_abis_64";
    public static final String KEY_VERSION_CODENAME = "version_codename";
    public static final String KEY_ECCLIST = "ril_ecclist";
    public static final String KEY_CHANGELIST_LABEL = "changelist_label";
    public static final String KEY_BOOTLOADER = "bootloader";
    /**
     * Signing-certificate fields: validity bounds, issuer, subject, serial, version and algorithm.
     */
    public static final String KEY_SIGN_BEFORE = "app_sign_before";
    public static final String KEY_SIGN_AFTER = "app_sign_after";
    public static final String KEY_SIGN_ISSUER = "app_sign_issuer";
    public static final String KEY_SIGN_SUBJECT = "app_sign_subject";
    public static final String KEY_SIGN_SERIAL = "app_sign_serial";
    public static final String KEY_SIGN_VERSION = "app_sign_version";
    public static final String KEY_SIGN_ALG = "app_sign_alg";
    public static final String KEY_CRYPTO_STATE = "crypto_state";

    public static final String KEY_CPU = "cpu";
    public static final String KEY_HARDWARE = "hardware";
    public static final String KEY_DYNAMIC_VERSION = "dynamic_version";
    /**
     * The key is "param_version", a different string from InfoCollecter.KEY_PARAMETER_VERSION
     * ("parameter_version").
     */
    public static final String KEY_PARMAR_VERSION = "param_version";
    public static final String KEY_HOST_NAME = "host_name";
    public static final String KEY_JAIL_BREAK = "jailbreak";
    public static final String KEY_CHANGE_LIST = "change_list";
    public static final String KEY_USER = "user";
    public static final String KEY_SO_VERSION = "so_version";

    public static final String KEY_ANDROID_SERIAL_NO = "android_serialno";
    public static final String KEY_EXTSPACE = "extspace";
    public static final String KEY_FREE_EXTSPACE = "free_extspace";
    public static final String KEY_NETWORK_COUNTRY_ISO = "network_country_iso";
    public static final String KEY_SIM_OPERATOR = "sim_operator";
    public static final String KEY_SIM_OPERATOR_NAME = "sim_operator_name";
    public static final String KEY_SIM_STATE = "sim_state";
    public static final String KEY_SIM_COUNTRY_ISO = "sim_country_iso";
    public static final String KEY_PHONE_NO = "phone_no";
    /**
     * Phone number keys follow the same main-and-"_sub" pattern as the IMSI and IMEI keys.
     */
    public static final String KEY_PHONE_NO_SUB = "phone_no_sub";
    public static final String KEY_USB_CONFIG = "usb_config";
    public static final String KEY_SECRET_KEY = "secret_key";
    public static final String KEY_IS_DEBUG = "is_debug";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_PARTNER_CODE = "partner_code";
    public static final String KEY_BASEBAND = "baseband";
    public static final String KEY_CAMERA_COUNT = "camera_count";
    public static final String KEY_CAMERA_SIZE = "camera_size";
    public static final String KEY_IPV6_ADDRESS = "ipv6_address";
    public static final String KEY_RADITAGSO  = "raditagso";
    /**
     * The key string "all".
     */
    public static final String KEY_ALL = "all";

    /**
     * A plain HashMap: iteration order is unspecified, and a null key or null value is allowed.
     */
    private Map<String, Object> inforMap = new HashMap<String, Object>();

    public void addInfo(String key, Object value) {
        // A second value for the same key replaces the first.
        inforMap.put(key, value);
    }

    public Object getValue(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return inforMap.get(key);
    }

    public Map<String, Object> getValues() {
        // Returns the backing map itself, so changes made through it show up in this entity and in
        // toString.
        return inforMap;
    }

    /**
     * 获取参数详情
     */
    @Override
    public String toString() {
        // Each entry becomes "key:value" plus a newline, in the map's iteration order; a null
        // value prints as "null", and an empty map gives "". For example, {brand=x} gives
        // "brand:x\n".
        StringBuffer infoSb = new StringBuffer();
        Iterator<String> iterator = inforMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = inforMap.get(key);
            infoSb.append(key + ":").append(value).append("\n");
        }
        return infoSb.toString();
    }

}
