package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * APK signature digests, and the signature the SDK puts on its requests.
 */
public class SignUtils {

    /**
     * MD5 of the package's first signing certificate, or "" when it has none.
     */
    public static String getSignMd5(Context context, String packageName) {
        return digestOfSign(context, packageName, "MD5");
    }

    /**
     * SHA-1 fingerprint of the package's first signing certificate, or "" when it has none.
     */
    public static String getSignFingerprintByPackageName(Context context, String packageName) {
        return digestOfSign(context, packageName, "SHA-1");
    }

    @SuppressWarnings("deprecation")
    private static String digestOfSign(Context context, String packageName, String algorithm) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Hex of the digest: 32 characters for MD5, 40 for SHA-1.
            return MD5Util.toHex(MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            // A package that isn't installed, or an unknown algorithm, ends here as "".
            return "";
        }
    }

    /**
     * Adds the app id, a timestamp and the signature to a request's form fields.
     */
    public static Map<String, String> signParams(Map<String, String> params, String appId, String appKey) {
        // appId and timestamp are put in before signing, so both are covered by the signature.
        // Caller fields of these names are overwritten.
        params.put("appId", appId);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The map passed in is changed in place and returned.
        params.put("signature", sign(params, appKey));
        return params;
    }

    /**
     * HMAC-SHA256, keyed with the app key, of the form fields sorted by name and joined as
     * name=value pairs with '&amp;'; the field "signature" itself and fields without a value
     * are left out, as they are from the form sent.
     */
    private static String sign(Map<String, String> params, String appKey) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts by name, so insertion order doesn't matter. {b=2, a=1} signs "a=1&b=2".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if ("signature".equals(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return MD5Util.toHex(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // A null appKey or a missing HmacSHA256 surfaces as an unchecked exception rather than
            // an unsigned form.
            throw new IllegalStateException(e);
        }
    }
}
