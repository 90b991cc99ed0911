/*
 * Produces an MD5 signature over a form's fields, taken in key order.
 */
package com.cytalin.liveness.sample.helper;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/** Signs a form: MD5 (hex) of its fields sorted by name, as "k=v&k=v". */
public class SignUtil {
    public static String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts keys without touching the caller's map. A null key throws, a null
        // value signs as "null", and values are not URL-encoded; e.g. {b=2,a=1} signs "a=1&b=2".
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // %02x gives two lower-case digits per byte, negative bytes included, so the result has 32
        // characters.
        for (byte x : md5) hex.append(String.format("%02x", x));
        return hex.toString();
    }
}
