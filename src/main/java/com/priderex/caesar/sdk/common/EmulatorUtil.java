/*
 * Decides whether the app runs in an emulator by combining several probes: system property matches
 * against a fixed table, a native check, a search of kernel text files for a driver name, and
 * existence tests on fixed device and socket paths. Every probe is a static method that reads only
 * the tables filled at class load, so the probes can be called in any order. isEmulator
 * short-circuits, so each later probe runs only when all earlier ones found nothing, and any
 * single hit gives true.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 模拟器checker;
 */
public class EmulatorUtil {
    /**
     * Log tag used for the read and close failures in checkQemuDrivers.
     */
    private static final String TAG = EmulatorUtil.class.getSimpleName();
    /**
     * Device nodes whose existence alone counts as an emulator sign in checkPipes.
     */
    private static final String[] known_pipes = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };
    /**
     * Paths tested for existence by checkQemuFiles.
     */
    private static final String[] known_files = {
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props"
    };
    /**
     * Socket paths tested for existence by checkGenyFiles.
     */
    private static final String[] known_geny_files = {
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd"
    };
    /**
     * Substrings searched for in the text of /proc/tty/drivers and /proc/cpuinfo; a match in
     * either file is enough.
     */
    private static final String[] known_qemu_drivers = {
            "goldfish"
    };
    /**
     * Property name mapped to the exact value that marks an emulator; filled once in the static
     * block below and only read after that.
     */
    private static Map<String, String> know_props = new HashMap<>();

    static {
        // checkBuildProp needs an exact, case-sensitive match, so a device reporting "generic_x86"
        // for ro.product.device does not match "generic".
        know_props.put("ro.kernel.qemu", "1");
        know_props.put("ro.product.device", "generic");
        know_props.put("ro.product.brand", "generic");
        know_props.put("ro.hardware", "goldfish");
        know_props.put("ro.product.model", "sdk");
        know_props.put("ro.product.name", "sdk");
        know_props.put("ro.product.cpu.abi", "x86");
        know_props.put("ro.product.cpu.abilist", "x86");
    }

    /**
     * Returns true at the first listed path that exists and false when none does; only existence
     * is tested, so the node never has to be opened.
     */
    public static boolean checkPipes() {
        boolean isEmulator = false;
        for (String pipe : known_pipes) {
            File qemu_socket = new File(pipe);
            if (qemu_socket.exists()) {
                isEmulator = true;
                break;
            }
        }
        return isEmulator;
    }

    /**
     * Same first-hit existence test as checkPipes, over known_files.
     */
    public static boolean checkQemuFiles() {
        boolean isEmulator = false;
        for (String file : known_files) {
            File qemu_file = new File(file);
            if (qemu_file.exists()) {
                isEmulator = true;
                break;
            }
        }
        return isEmulator;
    }

    /**
     * Same first-hit existence test as checkPipes, over known_geny_files.
     */
    public static boolean checkGenyFiles() {
        boolean isEmulator = false;
        for (String file : known_geny_files) {
            File geny_file = new File(file);
            if (geny_file.exists()) {
                isEmulator = true;
                break;
            }
        }
        return isEmulator;
    }

    /**
     * Reads the two files in turn, skipping one that is missing or unreadable, and returns true at
     * the first file whose text contains a listed driver name; false when neither file matches.
     */
    public static boolean checkQemuDrivers() {
        for (File drivers_file : new File[]{new File("/proc/tty/drivers"), new File("/proc/cpuinfo")}) {
            if (drivers_file.exists() && drivers_file.canRead()) {
                // Read the whole file into a buffer.
                StringBuilder data = new StringBuilder();
                InputStream is = null;
                try {
                    is = new FileInputStream(drivers_file);
                    // Each 24-byte chunk is decoded on its own and appended, so a driver name
                    // split across two reads is still whole in the joined text.
                    byte buffer[] = new byte[24];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        data.append(new String(buffer, 0, len));
                    }
                } catch (Exception exception) {
                    // A read failure is only logged, and whatever text was read before it is still
                    // searched below.
                    PriderexLogger.e(TAG, "checkQemuDrivers", exception);
                } finally {
                    // The stream stays null when opening failed, so there is nothing to close in
                    // that case.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            PriderexLogger.e(TAG, "checkQemuDrivers", e);
                        }
                    }
                }
                // Check string for known entries.
                String driver_data = new String(data);
                for (String known_qemu_driver : known_qemu_drivers) {
                    if (driver_data.contains(known_qemu_driver)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any Throwable from the native call is swallowed and leaves qemu at 0, so a failed probe
     * reads as not an emulator; only a positive result counts.
     */
    public static boolean checkQemuNative() {
        int qemu = 0;
        try {
            qemu = NativeStoreStrategy.qemuCheck();
        } catch (Throwable e) {
        }
        return qemu > 0;
    }

    /**
     * Looks up each table key through DeviceUtil.getProp and returns true at the first exact value
     * match. Null or empty values are skipped. HashMap order decides which key is tried first, but
     * the result does not depend on it.
     */
    public static boolean checkBuildProp(Context context) {
        for (String key : know_props.keySet()) {
            String value_prop = DeviceUtil.getProp(context, key);
            if (!TextUtils.isEmpty(value_prop) && (know_props.get(key).compareTo(value_prop) == 0))
                return true;
        }
        return false;
    }


    public static boolean isEmulator(Context context) {
        // Property check first, then native, driver text, second socket list and finally the pipe
        // paths; evaluation stops at the first true.
        return checkBuildProp(context) || checkQemuNative() || checkQemuDrivers() ||  checkGenyFiles() ||  checkPipes();
    }
}
