/*
 * Stand-in for the Universal Image Loader's Md5FileNameGenerator (obfuscated as
 * com.d.a.a.a.b.c): names a cached image file by the MD5 of its URI.
 */
package com.d.a.a.a.b;

import java.math.BigInteger;
import java.security.MessageDigest;

public class c {
    public String a(String uri) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            // The digest is read as unsigned here, while the library takes the absolute value of
            // the signed one, so some names differ.
            return new BigInteger(1, md5).toString(36);
        } catch (Exception e) {
            return String.valueOf(uri.hashCode());
        }
    }
}
