package com.priderex.caesar.sdk.common;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The device record's files on external storage: one record in PART_COUNT part files per did host
 * hash and type, its file encoding, and the qemu signs no other emulator check reads.
 */
public class NativeStoreStrategy {

    private static final int PART_COUNT = 5;
    private static final String DIR_NAME = ".priderex";
    private static final String ENCODE_PREFIX = "v3_4:";
    private static final String[] QEMU_SIGNS = {
            "/system/bin/qemud",
            "/dev/goldfish_pipe",
            "/sys/devices/virtual/misc/goldfish_pipe"
    };

    private static File partFile(String fileRoot, String hashCode, int type, int pos) {
        return new File(new File(fileRoot, DIR_NAME), hashCode + "_" + type + "_" + pos);
    }

    /**
     * The contents of the part files in order, "" for one that is missing or unreadable.
     */
    public static ArrayList<String> getFileListValues3_4(String fileRoot, String hashCode, int type) {
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < PART_COUNT; i++) {
            String value = "";
            File file = partFile(fileRoot, hashCode, type, i);
            if (file.isFile()) {
                try (InputStream is = new FileInputStream(file)) {
                    byte[] bytes = new byte[(int) file.length()];
                    int off = 0;
                    int len;
                    while (off < bytes.length && (len = is.read(bytes, off, bytes.length - off)) != -1) {
                        off += len;
                    }
                    value = new String(bytes, 0, off, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    value = "";
                }
            }
            values.add(value);
        }
        return values;
    }

    public static void saveFile3_4(String fileRoot, String saveValue, int pos, String hashCode, int type) {
        File file = partFile(fileRoot, hashCode, type, pos);
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(saveValue.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the record keeps what the other parts hold; a broken record reads back as ""
        }
    }

    public static void deleteFileList3_4(String fileRoot, String hashCode, int type) {
        for (int i = 0; i < PART_COUNT; i++) {
            partFile(fileRoot, hashCode, type, i).delete();
        }
    }

    public static String encodeJSONVersion3_4(String json) {
        return ENCODE_PREFIX + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The text encodeJSONVersion3_4 encoded, or "" for null or text it did not make.
     */
    public static String decodeJSONVersion3_4(String encoded) {
        if (encoded == null || !encoded.startsWith(ENCODE_PREFIX)) {
            return "";
        }
        try {
            return new String(Base64.decode(encoded.substring(ENCODE_PREFIX.length()), Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Cuts value into count pieces of nearly equal length, in order.
     */
    public static String[] splitString(String value, int count) {
        String[] parts = new String[count];
        int size = (value.length() + count - 1) / count;
        for (int i = 0; i < count; i++) {
            int start = Math.min(i * size, value.length());
            parts[i] = value.substring(start, Math.min(start + size, value.length()));
        }
        return parts;
    }

    /**
     * Joins the first count pieces back into one text and copies them into original, so that
     * they can be written back; a missing piece counts as "".
     */
    public static String splitArray(String[] parts, int count, String[] original) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count && i < parts.length; i++) {
            String part = parts[i] == null ? "" : parts[i];
            sb.append(part);
            if (i < original.length) {
                original[i] = part;
            }
        }
        return sb.toString();
    }

    /**
     * How many of the qemu signs exist on this device.
     */
    public static int qemuCheck() {
        int count = 0;
        for (String path : QEMU_SIGNS) {
            if (new File(path).exists()) {
                count++;
            }
        }
        return count;
    }
}
