/*
 * Stand-in back end, not part of any SDK: the HTTP paths of the BBPOS readers, worked on the Ledger, and the
 * ME11 card-read statistics.
 *  - /mes/masc/sm the ME11 read counts of a phone (di; rc/rfc recharge and sc/sfc swipe successes and
 *                 failures), added up per phone.
 *  - /mes/bb/si   terminal sign-in of a BBPOS reader (s = its serial number): its terminal and shop codes.
 *  - /mes/bb/tr   a sale; /mes/ccpayBack/payBack a credit-card repayment (creditCardNo). da = JSON with
 *                 posCati, pin, ICFlag, TLV (IC: the reader's online request) or track2 and random
 *                 (magnetic), amount (yuan as "12.34", or the 12 digits of fen), uuid. Track 2 comes encrypted as the readers encrypt it
 *                 (com.bbpos.emvswipe.BbposCard.trackKey of the read's random number); the PIN block
 *                 (ANSI X9.8) under uuid + last 4 digits of the random number + FFFF, as the app builds it.
 *  - /mes/bb/sign the signature of a sale (externalId = its reference number, picData).
 * Answers {"resultCode":"00","result":{...}} for a request the server worked on; result.responseCode is the
 * transaction's: 00 approved, 14 bad card, 13 bad amount, 51 not enough money, 55 wrong PIN, 61 over the
 * single limit, 97 terminal not signed in. Without a session: {"errCode":"01","errMsg":...}.
 */
package com.jalsafen.stubserver;

import com.bbpos.emvswipe.BbposCard;
import com.jalsafen.stub.CardHolder;
import com.jalsafen.utils.iso8583.codec.IsoUtils;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

final class BbposMe11Paths {
    private final Ledger ledger;

    private BbposMe11Paths(Ledger ledger) {
        this.ledger = ledger;
    }

    static void register(StubServer server) {
        BbposMe11Paths p = new BbposMe11Paths(server.ledger());
        server.on("/mes/bb/si", p::signIn);
        server.on("/mes/bb/tr", params -> p.trade(params, false));
        server.on("/mes/ccpayBack/payBack", params -> p.trade(params, true));
        server.on("/mes/bb/sign", p::sign);
        server.on("/mes/masc/sm", p::me11Statistics);
    }

    /** Swipe and recharge counts reported by each phone: {rc, rfc, sc, sfc}. */
    private final Map<String, long[]> me11Counts = new HashMap<String, long[]>();

    /** The counts a phone has reported so far, or null. */
    synchronized long[] me11Counts(String phone) {
        return me11Counts.get(phone);
    }

    private synchronized Object me11Statistics(Map<String, String> p) throws Exception {
        String phone = p.get("di");
        long[] add = new long[4];
        String[] keys = { "rc", "rfc", "sc", "sfc" };
        try {
            for (int i = 0; i < 4; i++) {
                add[i] = Long.parseLong(p.get(keys[i]));
                if (add[i] < 0) {
                    throw new NumberFormatException(keys[i]);
                }
            }
        } catch (RuntimeException e) {
            return answer("30", "统计数据格式错误", null);
        }
        if (phone == null || phone.isEmpty()) {
            return answer("30", "设备标识为空", null);
        }
        long[] sum = me11Counts.computeIfAbsent(phone, k -> new long[4]);
        for (int i = 0; i < 4; i++) {
            sum[i] += add[i];
        }
        return answer("00", "", null);
    }

    private static String noSession() {
        return "{\"errCode\":\"01\",\"errMsg\":\"登录已过期，请重新登录\"}";
    }

    private static String answer(String code, String msg, JSONObject result) throws Exception {
        JSONObject o = new JSONObject();
        o.put("resultCode", code);
        o.put("resultMsg", msg);
        if (result != null) {
            o.put("result", result);
        }
        return o.toString();
    }

    private Object signIn(Map<String, String> p) throws Exception {
        Ledger.Session s = ledger.session(p.get("lk"));
        if (s == null) {
            return noSession();
        }
        String serial = p.get("s");
        if (serial == null || serial.isEmpty()) {
            return answer("03", "设备序列号为空", null);
        }
        Ledger.Terminal t = ledger.terminalFor(serial, s.user);
        if (!t.user.equals(s.user)) {
            return answer("04", "设备已绑定其他商户", null);
        }
        JSONObject r = new JSONObject();
        r.put("posCati", t.terminalCode);
        r.put("shopNo", t.shopCode);
        return answer("00", "签到成功", r);
    }

    private Object trade(Map<String, String> p, boolean repay) throws Exception {
        Ledger.Session s = ledger.session(p.get("lk"));
        if (s == null) {
            return noSession();
        }
        JSONObject da = new JSONObject(p.get("da"));
        JSONObject r = new JSONObject();
        r.put("responseCode", tradeCode(da, repay, r));
        r.put("TLV", "8A023030");
        r.put("exCode", "");
        return answer("00", "", r);
    }

    private String tradeCode(JSONObject da, boolean repay, JSONObject r) {
        Ledger.Terminal t = ledger.terminal(da.optString("posCati"));
        if (t == null) {
            return "97";
        }
        String random;
        String encTrack;
        if ("Y".equals(da.optString("ICFlag"))) {
            Hashtable<String, String> tags = BbposCard.decodeTlv(da.optString("TLV"));
            random = tags.get("C5");
            encTrack = tags.get("C4");
        } else {
            random = da.optString("random");
            encTrack = da.optString("track2");
        }
        String pan = panOf(encTrack, random);
        if (pan == null) {
            return "14";
        }
        long amount;
        try {
            String a = da.optString("amount").trim();
            amount = a.contains(".") ? new BigDecimal(a).movePointRight(2).longValueExact() : Long.parseLong(a);
        } catch (RuntimeException e) {
            return "13";
        }
        synchronized (ledger) {
            String pin = pinOf(da.optString("pin"), da.optString("uuid"), random, pan);
            Ledger.Card card = ledger.card(pan, pin);
            if (pin != null && card.pin == null) {
                card.pin = pin;
            }
            if (pin != null && !pin.equals(card.pin)) {
                return "55";
            }
            if (amount <= 0) {
                return "13";
            }
            if (amount > Ledger.SINGLE_LIMIT) {
                return "61";
            }
            if (card.balance < amount) {
                return "51";
            }
            String target = null;
            if (repay) {
                target = da.optString("creditCardNo");
                Ledger.Card credit = ledger.existingCard(target);
                if (credit == null || !credit.credit) {
                    return "14";
                }
                credit.balance += amount;
            }
            card.balance -= amount;
            Ledger.Txn x = ledger.record(repay ? "REPAY" : "SALE", pan, amount, t, ledger.digits(6));
            x.target = target;
            x.icData = "Y".equals(da.optString("ICFlag")) ? da.optString("TLV") : null;
            try {
                r.put("externalId", x.rrn);
                r.put("settleData", new SimpleDateFormat("MMdd").format(new Date(x.time)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return "00";
        }
    }

    /** The PAN of an encrypted track 2, or null when it does not decrypt to one. */
    static String panOf(String encTrack, String random) {
        if (encTrack == null || random == null || encTrack.isEmpty() || encTrack.length() % 16 != 0
                || random.length() < 16) {
            return null;
        }
        String t2 = IsoUtils.bytesToHex(CardHolder.des(BbposCard.trackKey(random), CardHolder.hex(encTrack), false));
        int d = t2.indexOf('D');
        String pan = d < 0 ? null : t2.substring(0, d);
        return pan != null && pan.matches("\\d{13,19}") ? pan : null;
    }

    /** The PIN in the block, or null without a block (or without the key the app could not build). */
    static String pinOf(String block, String uuid, String random, String pan) {
        if (block == null || block.length() != 16 || random == null || random.length() < 4) {
            return null;
        }
        String key = uuid + random.substring(random.length() - 4) + "FFFF";
        if (key.length() != 32 || !key.matches("[0-9A-Fa-f]+")) {
            return null;
        }
        byte[] clear = CardHolder.des(CardHolder.hex(key), CardHolder.hex(block), false);
        byte[] a = CardHolder.hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            clear[i] ^= a[i];
        }
        String h = IsoUtils.bytesToHex(clear);
        int len = Integer.parseInt(h.substring(0, 2));
        return len < 4 || len > 12 ? "" : h.substring(2, 2 + len);
    }

    private Object sign(Map<String, String> p) throws Exception {
        Ledger.Session s = ledger.session(p.get("lk"));
        if (s == null) {
            return noSession();
        }
        JSONObject da = new JSONObject(p.get("da"));
        Ledger.Txn x = ledger.txnByRrn(da.optString("externalId"));
        if (x == null || !x.user.equals(s.user)) {
            return answer("25", "交易不存在", null);
        }
        String pic = da.optString("picData");
        if (pic.isEmpty()) {
            return answer("30", "签名为空", null);
        }
        x.signature = pic;
        return answer("00", "签名上传成功", null);
    }
}
