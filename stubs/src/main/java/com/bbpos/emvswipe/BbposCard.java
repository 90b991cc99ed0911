/*
 * Stand-in support for the BBPOS SDK stand-ins (not an SDK class): what a BBPOS reader makes of the card the
 * run presented. Track 2 leaves the reader encrypted (3DES, ECB) under a key that the reader derives from its
 * track key and the read's random number; the stand-in server, as the acquirer holding the track key,
 * decrypts it the same way (see trackKey).
 */
package com.bbpos.emvswipe;

import com.jalsafen.stub.CardHolder;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BbposCard {
    /** The readers' track key, shared with the acquirer (the stand-in server). */
    public static final String TRACK_KEY = "0123456789ABCDEFFEDCBA9876543210";
    public static final String KSN = "FFFF9876543210E00001";
    /** The audio reader's PIN key serial number (the app takes its first 12 digits as the reader's serial). */
    public static final String AUDIO_PIN_KSN = "FFFF1210D00401E00001";
    private static int atc;

    private BbposCard() {
    }

    /** The key for one read: the track key's encryption of the random number (8 bytes), both halves. */
    public static byte[] trackKey(String randomNumberHex) {
        byte[] k = CardHolder.des(CardHolder.hex(TRACK_KEY), CardHolder.hex(randomNumberHex.substring(0, 16)), true);
        byte[] out = new byte[16];
        System.arraycopy(k, 0, out, 0, 8);
        for (int i = 0; i < 8; i++) out[8 + i] = (byte) ~k[i];
        return out;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) sb.append(String.format("%02X", v & 0xFF));
        return sb.toString();
    }

    static String random() {
        byte[] r = new byte[8];
        new SecureRandom().nextBytes(r);
        return hex(r);
    }

    /** Track 2 with D as separator, padded with F to whole 8-byte blocks, encrypted for the given random number. */
    static String encTrack2(String random) {
        StringBuilder t = new StringBuilder(CardHolder.track2().replace('=', 'D'));
        while (t.length() % 16 != 0) t.append('F');
        return hex(CardHolder.des(trackKey(random), CardHolder.hex(t.toString()), true));
    }

    public static boolean isChip() {
        if (CardHolder.icData() != null) return true;
        String t2 = CardHolder.track2().replace('D', '=');
        int i = t2.indexOf('=');
        return i >= 0 && t2.length() > i + 5 && "26".indexOf(t2.charAt(i + 5)) >= 0;
    }

    /** What a swipe of the presented card gives. */
    public static Hashtable<String, String> swipeData() {
        Hashtable<String, String> d = new Hashtable<String, String>();
        String t2 = CardHolder.track2().replace('D', '=');
        int i = t2.indexOf('=');
        String random = random();
        d.put("PAN", CardHolder.pan());
        d.put("maskedPAN", CardHolder.pan().substring(0, 6) + "******" + CardHolder.pan().substring(CardHolder.pan().length() - 4));
        d.put("expiryDate", CardHolder.expiry() == null ? "" : CardHolder.expiry());
        d.put("serviceCode", i >= 0 && t2.length() >= i + 8 ? t2.substring(i + 5, i + 8) : "");
        d.put("randomNumber", random);
        d.put("encTrack2", encTrack2(random));
        d.put("ksn", KSN);
        d.put("track2Length", String.valueOf(t2.length()));
        return d;
    }

    /** The EMV online request of the presented chip card: its own data, the terminal's, and its encrypted track 2. */
    public static String onlineTlv(String amount) {
        Map<String, String> t = new LinkedHashMap<String, String>();
        Hashtable<String, String> card = decodeTlv(CardHolder.icData() == null ? "" : CardHolder.icData());
        String random = random();
        String date = new SimpleDateFormat("yyMMdd").format(new Date());
        synchronized (BbposCard.class) {
            atc++;
        }
        String a = amount == null || amount.trim().isEmpty() ? "0" : amount.trim();
        String cents = String.format("%012d", a.contains(".") ? new BigDecimal(a).movePointRight(2).longValue() : Long.parseLong(a));
        String acSeed = hex(CardHolder.des(CardHolder.hex(TRACK_KEY), CardHolder.hex(random), true));
        t.put("9F26", card.containsKey("9F26") ? card.get("9F26") : acSeed);
        t.put("9F27", card.containsKey("9F27") ? card.get("9F27") : "80");
        t.put("9F10", card.containsKey("9F10") ? card.get("9F10") : "07010103A00000010A010000000000");
        t.put("9F37", random.substring(0, 8));
        t.put("9F36", String.format("%04X", atc));
        t.put("95", "0000000000");
        t.put("9A", date);
        t.put("9C", "00");
        t.put("9F02", cents);
        t.put("5F2A", "0156");
        t.put("82", card.containsKey("82") ? card.get("82") : "7C00");
        t.put("9F1A", "0156");
        t.put("9F03", "000000000000");
        t.put("9F33", "E0E1C8");
        t.put("9F34", "020000");
        t.put("9F35", "22");
        t.put("84", card.containsKey("84") ? card.get("84") : "A000000333010101");
        t.put("9F09", "0020");
        t.put("9F41", String.format("%08d", atc));
        t.put("5F34", card.containsKey("5F34") ? card.get("5F34") : "01");
        t.put("4F", card.containsKey("4F") ? card.get("4F") : "A000000333010101");
        t.put("50", card.containsKey("50") ? card.get("50") : hex("PBOC DEBIT".getBytes()));
        t.put("9B", "E800");
        t.put("5A", CardHolder.pan().length() % 2 == 0 ? CardHolder.pan() : CardHolder.pan() + "F");
        t.put("C0", KSN);
        t.put("C4", encTrack2(random));
        t.put("C5", random);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : t.entrySet()) {
            sb.append(e.getKey()).append(String.format("%02X", e.getValue().length() / 2)).append(e.getValue());
        }
        return sb.toString();
    }

    /** BER-TLV hex as tag → value hex; the readers' own tags also under their names. */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> out = new Hashtable<String, String>();
        int i = 0;
        while (i + 4 <= tlv.length()) {
            int tagLen = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = tlv.substring(i, i + tagLen).toUpperCase();
            i += tagLen;
            int len = Integer.parseInt(tlv.substring(i, i + 2), 16);
            i += 2;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = Integer.parseInt(tlv.substring(i, i + 2 * n), 16);
                i += 2 * n;
            }
            String v = tlv.substring(i, Math.min(tlv.length(), i + 2 * len));
            i += 2 * len;
            out.put(tag, v);
        }
        if (out.containsKey("C0")) out.put("emvKsn", out.get("C0"));
        if (out.containsKey("C4")) out.put("encTrack2Eq", out.get("C4"));
        if (out.containsKey("C5")) out.put("encTrack2EqRandomNumber", out.get("C5"));
        return out;
    }

    /** The batch data after the online step: the field 55 tags of the request. */
    public static String batchTlv(String onlineTlv) {
        Hashtable<String, String> d = decodeTlv(onlineTlv);
        StringBuilder sb = new StringBuilder();
        for (String tag : new String[] {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "84", "9F09", "9F41", "5F34", "4F", "50", "9B"}) {
            String v = d.get(tag);
            if (v != null) sb.append(tag).append(String.format("%02X", v.length() / 2)).append(v);
        }
        return sb.toString();
    }

    /** The reader's description. */
    public static Hashtable<String, String> deviceInfo(String model) {
        Hashtable<String, String> d = new Hashtable<String, String>();
        d.put("serialNumber", KSN.substring(4));
        d.put("csn", KSN.substring(4));
        d.put("ksn", KSN);
        d.put("emvKsn", KSN);
        d.put("trackKsn", KSN);
        d.put("pinKsn", "EMVSwipe".equals(model) ? AUDIO_PIN_KSN : KSN);
        d.put("firmwareVersion", model + " 1.0");
        d.put("batteryLevel", "4.0");
        d.put("isSupportedTrack1", "false");
        d.put("isSupportedTrack2", "true");
        return d;
    }
}
