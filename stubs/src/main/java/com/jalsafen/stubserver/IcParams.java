/*
 * Stand-in back end, not part of any SDK: the IC card parameters that terminals download after
 * sign-in (field 62, TLV as hex, "31" first = "1", all in this answer):
 *  - 372 query: the CA public keys, 9F06 RID + 9F22 index + DF05 expiry each;
 *    370 download (62 = 9F06 RID 9F22 index): the whole key, with DF02 modulus, DF04 exponent,
 *    DF03 SHA-1 of RID, index, modulus and exponent;
 *  - 382 query (62 = "1" and the two-digit number of AIDs listed so far, ASCII as hex): the AIDs
 *    from there, 9F06 each, all of them unless set to pages, "32" first while more follow;
 *    380 download (62 = 9F06 AID): its parameters;
 *  - 371/381 finish.
 * The server's CA keys are its own RSA keys (1024 bits, exponent 3), made when first asked for.
 */
package com.jalsafen.stubserver;

import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser2;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.LinkedHashMap;
import java.util.Map;

final class IcParams {
    private static final String RID = "A000000333";
    private static final String EXPIRY = IsoUtils.bytesToHex("20301231".getBytes());
    private static final String[] AIDS = { "A000000333010101", "A000000333010102", "A000000333010103" };

    /** Index (2 hex digits) to the whole key TLV. */
    private Map<String, String> keys;
    private String[] indexes = { "01", "02", "03" };
    /** AIDs per 382 answer, 0 for all. */
    private int aidsPerPage;

    /** The CA key indexes that the 372 query lists from now on, each with a new key. */
    synchronized void indexes(String... indexes) {
        this.indexes = indexes;
        keys = null;
    }

    /** The AIDs the 382 query lists from now on come this many an answer. */
    synchronized void aidsPerPage(int n) {
        aidsPerPage = n;
    }

    /** Answers field 62 for a parameter message with this network code, or null when it is none. */
    synchronized String answer(String code, String request) throws Exception {
        switch (code) {
        case "372": {
            StringBuilder sb = new StringBuilder("31");
            for (String index : keys().keySet()) {
                sb.append(tlv("9F06", RID)).append(tlv("9F22", index)).append(tlv("DF05", EXPIRY));
            }
            return sb.toString();
        }
        case "370": {
            String key = keys().get(value(request, "9F22"));
            return key == null || !RID.equals(value(request, "9F06")) ? "30" : "31" + key;
        }
        case "382": {
            int from = Integer.parseInt(new String(IsoUtils.hexStringToBytes(request)).substring(1));
            int to = aidsPerPage == 0 ? AIDS.length : Math.min(AIDS.length, from + aidsPerPage);
            StringBuilder sb = new StringBuilder(to < AIDS.length ? "32" : "31");
            for (int i = from; i < to; i++) {
                sb.append(tlv("9F06", AIDS[i]));
            }
            return sb.toString();
        }
        case "380": {
            String aid = value(request, "9F06");
            for (String a : AIDS) {
                if (a.equals(aid)) {
                    return "31" + tlv("9F06", aid) + tlv("DF01", "00") + tlv("9F09", "0020")
                            + tlv("DF11", "D84000A800") + tlv("DF12", "D84004F800") + tlv("DF13", "0010000000")
                            + tlv("9F1B", "00000000") + tlv("DF15", "00000000") + tlv("DF16", "99")
                            + tlv("DF17", "99") + tlv("DF14", "9F3704") + tlv("DF18", "01");
                }
            }
            return "30";
        }
        default:
            return null;
        }
    }

    private Map<String, String> keys() throws Exception {
        if (keys == null) {
            keys = new LinkedHashMap<String, String>();
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(3)));
            for (String index : indexes) {
                RSAPublicKey k = (RSAPublicKey) g.generateKeyPair().getPublic();
                String modulus = IsoUtils.bytesToHex(unsigned(k.getModulus()));
                String exponent = "03";
                byte[] sum = MessageDigest.getInstance("SHA-1")
                        .digest(IsoUtils.hexStringToBytes(RID + index + modulus + exponent));
                keys.put(index, tlv("9F06", RID) + tlv("9F22", index) + tlv("DF05", EXPIRY) + tlv("DF06", "01")
                        + tlv("DF07", "01") + tlv("DF02", modulus) + tlv("DF04", exponent)
                        + tlv("DF03", IsoUtils.bytesToHex(sum)));
            }
        }
        return keys;
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        if (b[0] != 0) {
            return b;
        }
        byte[] out = new byte[b.length - 1];
        System.arraycopy(b, 1, out, 0, out.length);
        return out;
    }

    private static String value(String tlvHex, String tag) {
        if (tlvHex == null) {
            return null;
        }
        for (TlvEntry2 e : TlvParser2.parse(tlvHex.toUpperCase())) {
            if (tag.equals(e.getTag())) {
                return e.getValue();
            }
        }
        return null;
    }

    static String tlv(String tag, String valueHex) {
        int n = valueHex.length() / 2;
        String len = n < 128 ? String.format("%02X", n) : String.format("81%02X", n);
        return tag + len + valueHex;
    }
}
