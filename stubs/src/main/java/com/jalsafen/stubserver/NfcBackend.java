/*
 * Stand-in back end, not part of any SDK: the phone's contactless (NFC) sale and its signature,
 * the phone messages 0050 and 0051 (TransCode.NFC_TRANS, NFC_SIGN), worked on the Ledger.
 *
 * 0050 business data (NfcTrading.buildCardInfo, then "|" and the business type): amount in fen
 * (12 digits) | PAN | track 2 ("=" separator) | expiry YYMM | card sequence number | PIN block |
 * field 55 | terminal code | shop code | location | business type. The phone is the terminal: a
 * sale without a reader's terminal code goes on the user's phone terminal. Answer: 00 | reference
 * number | settlement date MMDD | field 55 for the signature.
 * 0051 business data (NFCSign): five parts, each a 4-digit length and its bytes: reference number,
 * field 55, amount, security code, signature (JBIG). Answer: 00.
 * The PIN block is 3DES-encrypted under the phone's key, which the login hands out as "pk" (phoneKey).
 * Codes as IsoBackend's: 13 bad amount, 14 bad card, 25 no such sale, 30 format error, 51 not
 * enough money, 54 expired card, 55 wrong PIN, 61 over the single limit.
 * IsoBackend hands these two messages over (its cases 0050 and 0051).
 */
package com.jalsafen.stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

final class NfcBackend {
    private final Ledger ledger;

    NfcBackend(Ledger ledger) {
        this.ledger = ledger;
    }

    /** The answer's parts: "00" and its fields, or a refusal code and its message. */
    String[] work(String code, byte[] business, Ledger.Session session) {
        return "0050".equals(code) ? sale(new String(business, StandardCharsets.UTF_8).split("\\|", -1), session)
                : signature(business, session);
    }

    private String[] sale(String[] p, Ledger.Session session) {
        if (p.length < 11) {
            return new String[] { "30", "报文格式错误" };
        }
        String pan = p[1];
        long amount = p[0].matches("\\d{1,12}") ? Long.parseLong(p[0]) : 0;
        if (amount <= 0) {
            return new String[] { "13", "交易金额有误" };
        }
        if (amount > Ledger.SINGLE_LIMIT) {
            return new String[] { "61", "超出单笔限额" };
        }
        String t2 = p[2].replace('D', '=').replace('d', '=');
        if (!pan.matches("\\d{13,19}") || !luhn(pan) || !t2.startsWith(pan + "=")) {
            return new String[] { "14", "无效卡号" };
        }
        String expiry = p[3];
        if (!expiry.matches("\\d{4}") || expiry.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
            return new String[] { "54", "过期的卡" };
        }
        String field55 = p[6].toUpperCase();
        if (!field55.contains("9F2608") || !field55.contains("9F3602")) {
            return new String[] { "30", "IC卡数据不全" };
        }
        String pin = p[5].isEmpty() ? null : pinOf(p[5], pan, session);
        if (!p[5].isEmpty() && pin == null) {
            return new String[] { "55", "密码错误" };
        }
        synchronized (ledger) {
            Ledger.Terminal t = ledger.terminal(p[7]);
            if (t == null || !t.user.equals(session.user)) {
                t = ledger.terminalFor("NFC-" + session.user, session.user);
            }
            Ledger.Card card = ledger.card(pan, pin);
            if (pin != null && card.pin == null) {
                card.pin = pin;
            }
            if (pin != null && !pin.equals(card.pin)) {
                return new String[] { "55", "密码错误" };
            }
            if (card.balance < amount) {
                return new String[] { "51", "余额不足" };
            }
            card.balance -= amount;
            Ledger.Txn x = ledger.record("SALE", pan, amount, t, ledger.digits(6));
            x.icData = field55;
            x.target = "NFC";
            String settle = new SimpleDateFormat("MMdd").format(new Date(x.time));
            return new String[] { "00", x.rrn, settle, field55 };
        }
    }

    private String[] signature(byte[] data, Ledger.Session session) {
        byte[][] parts = new byte[5][];
        int at = 0;
        try {
            for (int i = 0; i < 5; i++) {
                int len = Integer.parseInt(new String(data, at, 4, StandardCharsets.US_ASCII));
                parts[i] = Arrays.copyOfRange(data, at + 4, at + 4 + len);
                at += 4 + len;
            }
        } catch (RuntimeException e) {
            return new String[] { "30", "报文格式错误" };
        }
        String rrn = new String(parts[0], StandardCharsets.US_ASCII);
        Ledger.Txn x = ledger.txnByRrn(rrn);
        if (x == null || !x.user.equals(session.user) || !"SALE".equals(x.type)) {
            return new String[] { "25", "原交易不存在" };
        }
        byte[] sign = parts[4];
        // A JBIG file starts with its 20-byte header: DL, D, P, fill, then XD, YD, L0 (4 bytes each).
        if (sign.length <= 20 || sign[2] != 1) {
            return new String[] { "30", "签名数据有误" };
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sign) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        x.signature = hex.toString();
        return new String[] { "00" };
    }

    /** The 16-byte key a login session's phone encrypts NFC PIN blocks with (handed out as login's "pk"). */
    static synchronized String phoneKey(Ledger.Session session) {
        return PHONE_KEYS.computeIfAbsent(session.loginKey, k -> {
            byte[] b = new byte[16];
            new java.security.SecureRandom().nextBytes(b);
            return com.jalsafen.utils.iso8583.codec.IsoUtils.bytesToHex(b);
        });
    }

    private static final java.util.Map<String, String> PHONE_KEYS = new java.util.HashMap<String, String>();

    /** The PIN in an ISO format 0 block encrypted under the session's phone key; null when it is not one. */
    private static String pinOf(String block, String pan, Ledger.Session session) {
        String key;
        synchronized (NfcBackend.class) {
            key = PHONE_KEYS.get(session.loginKey);
        }
        if (key == null || !block.matches("[0-9A-Fa-f]{16}")) {
            return null;
        }
        byte[] clear = com.jalsafen.stub.CardHolder.des(com.jalsafen.stub.CardHolder.hex(key),
                com.jalsafen.stub.CardHolder.hex(block), false);
        byte[] acct = com.jalsafen.stub.CardHolder.hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            h.append(String.format("%02X", (clear[i] ^ acct[i]) & 0xFF));
        }
        int len = h.substring(0, 2).matches("\\d\\d") ? Integer.parseInt(h.substring(0, 2)) : -1;
        String digits = len >= 4 && len <= 12 ? h.substring(2, 2 + len) : null;
        return digits != null && digits.matches("\\d+") ? digits : null;
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
