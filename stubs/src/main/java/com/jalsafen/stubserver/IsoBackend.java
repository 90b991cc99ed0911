/*
 * Stand-in back end, not part of any SDK: the phone messages that SocketCore carries, and the
 * ISO 8583 messages inside them, worked on the Ledger.
 *
 * Phone message (client.api.MessageBuilder): flag byte; transaction code (4 ASCII digits); the
 * fields the flag's bits name (operator code, login key, business data, phone MAC, reserved),
 * each after a BCD length; 16 bytes MD5(computeMac(all but the flag) + MAC key). The answer is
 * "code|..." with the same kind of MAC: under the session's MAC key for "00", else under the key
 * that MacVerifier derives from the last part (a random digest sent as that part).
 *
 * Terminal keys: the parameter update (0004) gives a terminal code, a shop code and a master key
 * (32 hex digits, clear). Sign-in (0800) answers field 62 = PIN key under the master key (16
 * bytes), its check value (4), MAC key under the master key (16), its check value (4); check value
 * = first 4 bytes of the key's 3DES of 8 zero bytes. Card messages carry the PIN block (ANSI X9.8)
 * under the PIN key and a PosMac MAC under the MAC key.
 *
 * Settlement (0500) checks the terminal's totals against the server's. A reversal (0400) gives back a payment by its terminal, trace number and amount.
 * Codes: 00 approved, 03 unknown shop, 12 not allowed, 13 bad amount, 14 bad card, 25 original
 * not found, 30 format error, 51 not enough money, 55 wrong PIN, 61 over the single limit,
 * 97 terminal not registered or not signed in, A0 MAC error; C1, C2, C3 the cardholder check of a sale
 * (HolderCheck, 0220). Phone level: 01 no session, 02 MAC.
 */
package com.jalsafen.stubserver;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosMac;
import com.jalsafen.utils.client.api.BcdUtils;
import com.jalsafen.utils.client.api.Md5Utils;
import com.jalsafen.utils.iso8583.IsoMessage;
import com.jalsafen.utils.iso8583.codec.IsoUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class IsoBackend {
    private final Ledger ledger;
    final IcParams icParams = new IcParams();
    private final NfcBackend nfc;
    private final HolderCheck holders;
    /** Recharge orders quoted by 0031, by user: {order id, phone, amount in cents}. */
    private final Map<String, String[]> rechargeOrders = new HashMap<String, String[]>();

    IsoBackend(Ledger ledger) {
        this.ledger = ledger;
        this.nfc = new NfcBackend(ledger);
        this.holders = new HolderCheck(ledger);
    }

    /** Reads one phone message and returns the answer (without SocketCore's length prefix). */
    byte[] handle(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        ByteArrayOutputStream covered = new ByteArrayOutputStream();
        int flag = in.readUnsignedByte();
        BitSet bits = BcdUtils.toBitSet((byte) flag);
        String code = new String(read(in, covered, 4), StandardCharsets.US_ASCII);
        String operator = bits.get(2) ? text(readVar(in, covered, 1)) : null;
        String loginKey = bits.get(3) ? text(readVar(in, covered, 1)) : null;
        byte[] business = bits.get(4) ? readVar(in, covered, 2) : new byte[0];
        readVar(in, covered, 1);
        String reserved = bits.get(6) ? text(readVar(in, covered, 1)) : null;
        if (bits.get(7)) {
            readVar(in, covered, 1);
        }
        byte[] mac = new byte[16];
        in.readFully(mac);

        Ledger.Session session = ledger.session(loginKey);
        if (session == null || (operator != null && !operator.equals(session.operatorCode))) {
            return refuse("01", "登录已失效，请重新登录");
        }
        byte[] expected = Md5Utils.md5Bytes(IsoUtils.computeMac(covered.toByteArray()) + session.macKey);
        if (!Arrays.equals(expected, mac)) {
            return refuse("02", "手机MAC校验错误");
        }
        return work(code, business, reserved, session);
    }

    private byte[] work(String code, byte[] business, String reserved, Ledger.Session session) {
        String[] p = text(business).split("\\|", -1);
        switch (code) {
        case "0004": {
            if (p[0].isEmpty()) {
                return refuse("03", "设备序列号为空");
            }
            Ledger.Terminal t = ledger.terminalFor(p[0], session.user);
            if (!t.user.equals(session.user)) {
                return refuse("04", "设备已绑定其他商户");
            }
            String master = NewlandKeys.masterKeyFor(t);
            if (t.serial.startsWith("C821")) { // the ST reader loads its master key followed by its check value
                master += IsoUtils.bytesToHex(CardHolder.des(CardHolder.hex(master), new byte[8], true)).substring(0, 8);
            }
            return answer(session, "00", t.terminalCode, t.shopCode, master);
        }
        case "0003":
        case "0010":
        case "0021":
        case "0027":
        case "0032":
            try {
                byte[] reply = iso8583(code, business, session);
                return answer(session, "00", IsoUtils.bytesToHex(reply));
            } catch (RuntimeException e) {
                return refuse("30", "报文格式错误");
            }
        case "0012": {
            // before a void: the login password (kept clear or as its MD5 hex), then the order
            Ledger.User u = ledger.user(session.user);
            if (!u.password.equals(p[0]) && !u.password.equalsIgnoreCase(Md5Utils.toHexString(p[0]))) {
                return refuse("04", "登录密码错误");
            }
            Ledger.Txn x = p.length > 1 ? ledger.txnByRrn(p[1]) : null;
            if (x != null && (!"SALE".equals(x.type) || !"SUCCESS".equals(x.status) || x.settled)) {
                return refuse("05", "订单不可撤销");
            }
            return answer(session, "00");
        }
        case "0022": {
            Ledger.Txn x = ledger.txnByRrn(p[0]);
            if (x == null || x.signature == null) {
                return refuse("25", "无签名");
            }
            byte[] head = "00|".getBytes(StandardCharsets.US_ASCII);
            byte[] pic = DeviceOrderPaths.picture(x.signature);
            byte[] body = new byte[head.length + pic.length];
            System.arraycopy(head, 0, body, 0, head.length);
            System.arraycopy(pic, 0, body, head.length, pic.length);
            return withMac(body, session.macKey);
        }
        case "0050":
        case "0051": {
            String[] r = nfc.work(code, business, session);
            return "00".equals(r[0]) ? answer(session, r) : refuse(r[0], r[1]);
        }
        case "0028":
            return cardInfo(p[0], session);
        case "0031":
            return rechargeQuote(p, session);
        default:
            return refuse("12", "不支持的交易:" + code);
        }
    }

    private byte[] cardInfo(String pan, Ledger.Session session) {
        if (!pan.matches("\\d{13,19}") || !luhn(pan)) {
            return answer(session, "00", "", "N", "", "");
        }
        Ledger.Card c = ledger.existingCard(pan);
        if (c == null) {
            c = ledger.card(pan, null);
            c.credit = true;
        }
        return answer(session, "00", "", c.credit ? "Y" : "D", pan.substring(0, 6), bankOf(pan));
    }

    private byte[] rechargeQuote(String[] p, Ledger.Session session) {
        String phone = p[0];
        if (!phone.matches("1\\d{10}")) {
            return answer(session, "00", "F4");
        }
        int face;
        try {
            face = Integer.parseInt(p.length > 1 ? p[1].replace(".00", "") : "");
        } catch (NumberFormatException e) {
            return answer(session, "00", "CS");
        }
        if (Arrays.binarySearch(new int[] { 10, 20, 30, 50, 100, 200, 300, 500 }, face) < 0) {
            return answer(session, "00", "CS");
        }
        String orderId = "MR" + ledger.digits(10); // 12 characters: it comes back as the retrieval reference number (field 37, an12)
        synchronized (rechargeOrders) {
            rechargeOrders.put(session.user, new String[] { orderId, phone, String.valueOf(face * 100L) });
        }
        return answer(session, "00", "00", orderId, String.valueOf(face));
    }

    // ---- ISO 8583 ----

    private byte[] iso8583(String code, byte[] data, Ledger.Session session) {
        IsoMessage req = IsoMessage.unpack(data);
        String mti = req.getField(0);
        IsoMessage res = new IsoMessage();
        byte[] tpdu = req.getTpdu();
        res.setTpdu(new byte[] { tpdu[0], tpdu[3], tpdu[4], tpdu[1], tpdu[2] });
        res.setField(0, String.format("%04d", Integer.parseInt(mti) + 10));
        for (int n : new int[] { 2, 3, 4, 11, 22, 25, 41, 42, 49, 601, 602, 603 }) {
            res.setField(n, req.getField(n));
        }
        Date now = new Date();
        res.setField(12, new SimpleDateFormat("HHmmss").format(now));
        res.setField(13, new SimpleDateFormat("MMdd").format(now));
        Ledger.Terminal t = ledger.terminal(req.getField(41));
        String rc;
        if (t == null || !t.user.equals(session.user)) {
            rc = "97";
        } else if (!t.shopCode.equals(req.getField(42))) {
            rc = "03";
        } else if ("0800".equals(mti) || "0820".equals(mti)) {
            rc = management(req, res, t);
        } else if (t.macKey == null) {
            rc = "97";
        } else if (req.getField(64) != null && !Arrays.equals(IsoMessage.macBytes(
                PosMac.mac(CardHolder.hex(t.macKey), req.getMacData())), CardHolder.hex(req.getField(64)))) {
            rc = "A0";
        } else {
            rc = financial(code, mti, req, res, t, session);
        }
        res.setField(39, rc);
        boolean mac = t != null && t.macKey != null && req.getField(64) != null && !"A0".equals(rc);
        return res.pack(mac ? hex -> PosMac.macOfHex(CardHolder.hex(t.macKey), hex) : null);
    }

    /** Sign-in hands out new working keys; the IC parameter messages are IcParams' work. */
    private String management(IsoMessage req, IsoMessage res, Ledger.Terminal t) {
        if (!"001".equals(req.getField(603))) {
            String f62;
            try {
                f62 = icParams.answer(String.valueOf(req.getField(603)), req.getField(62));
            } catch (Exception e) {
                return "96";
            }
            if (f62 != null) {
                res.setField(62, f62);
            }
            return "00";
        }
        byte[] master = CardHolder.hex(t.masterKey);
        // Both halves of each key are equal (3DES = DES): the QPOS app code loads only the first half,
        // the other readers load both, and all of them then compute the same PIN blocks and MACs.
        t.pinKey = ledger.hex(8);
        t.pinKey += t.pinKey;
        t.macKey = ledger.hex(8);
        t.macKey += t.macKey;
        if (req.getField(602) != null) {
            t.batchNo = req.getField(602);
        }
        StringBuilder keys = new StringBuilder();
        for (String k : new String[] { t.pinKey, t.macKey }) {
            byte[] clear = CardHolder.hex(k);
            keys.append(IsoUtils.bytesToHex(CardHolder.des(master, clear, true)));
            keys.append(IsoUtils.bytesToHex(CardHolder.des(clear, new byte[8], true)).substring(0, 8));
        }
        res.setField(62, NewlandKeys.isNewland(t) ? NewlandKeys.workingKeys(t, ledger) : keys.toString());
        res.setField(602, t.batchNo);
        return "00";
    }

    private String financial(String code, String mti, IsoMessage req, IsoMessage res, Ledger.Terminal t,
            Ledger.Session session) {
        String pan = panOf(req);
        if ("0900".equals(mti)) {
            Ledger.Txn x = ledger.txnByRrn(req.getField(37));
            if (x == null || !x.terminalCode.equals(t.terminalCode)) {
                return "25";
            }
            x.signature = req.getField(62);
            x.icData = req.getField(55);
            res.setField(37, x.rrn);
            return "00";
        }
        if ("0220".equals(mti)) {
            return holders.check(req, res, t, MerchantPaths.of(ledger));
        }
        if ("0400".equals(mti)) {
            return reverse(req, t);
        }
        if ("0500".equals(mti)) {
            return settle(req, res, t);
        }
        if (pan == null) {
            return "14";
        }
        String process = req.getField(3) == null ? "" : req.getField(3);
        long amount = parseAmount(req.getField(4));
        synchronized (ledger) {
            String pin = pinOf(req, pan, t);
            Ledger.Card card = ledger.card(pan, pin);
            if (pin != null && card.pin == null) {
                card.pin = pin;
            }
            if (req.getField(52) != null && (pin == null || !pin.equals(card.pin))) {
                return "55";
            }
            if (process.startsWith("31")) {
                res.setField(54, "1001156C" + String.format("%012d", card.balance));
                res.setField(37, ledger.record("BALANCE", pan, 0, t, req.getField(11)).rrn);
                return "00";
            }
            if (process.startsWith("20")) {
                return voidSale(req, res, t, card, amount);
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
            String type = "0021".equals(code) ? "REPAY" : "0032".equals(code) ? "RECHARGE" : "SALE";
            String target = null;
            if ("REPAY".equals(type)) {
                target = req.getField(48);
                Ledger.Card credit = target == null ? null : ledger.existingCard(target);
                if (credit == null || !credit.credit) {
                    return "14";
                }
                // a big bank's card (bankCardNoCheck's "YB") is repaid only with its holder's ID number, last six (61.1)
                if (MerchantPaths.bigBank(target) && (req.getField(611) == null || !req.getField(611).matches("\\d{6}"))) {
                    return "30";
                }
                credit.balance += amount;
            } else if ("RECHARGE".equals(type)) {
                String[] order;
                synchronized (rechargeOrders) {
                    order = rechargeOrders.remove(session.user);
                }
                if (order == null || Long.parseLong(order[2]) != amount) {
                    return "12";
                }
                target = order[1];
            }
            String held = "SALE".equals(type) ? holders.hold(req, res, pan, amount) : null;
            if (held != null) {
                return held;
            }
            card.balance -= amount;
            Ledger.Txn x = ledger.record(type, pan, amount, t, req.getField(11));
            x.target = target;
            x.icData = req.getField(55);
            res.setField(15, new SimpleDateFormat("MMdd").format(new Date(x.time)));
            res.setField(37, x.rrn);
            res.setField(38, x.authCode);
            return "00";
        }
    }

    private String voidSale(IsoMessage req, IsoMessage res, Ledger.Terminal t, Ledger.Card card, long amount) {
        Ledger.Txn orig = ledger.txnByRrn(req.getField(37));
        if (orig == null || !"SALE".equals(orig.type) || !orig.terminalCode.equals(t.terminalCode)
                || !orig.pan.equals(card.pan)) {
            return "25";
        }
        if (!"SUCCESS".equals(orig.status)) {
            return "12";
        }
        if (amount != orig.amount) {
            return "13";
        }
        orig.status = "VOIDED";
        card.balance += orig.amount;
        Ledger.Txn x = ledger.record("VOID", card.pan, orig.amount, t, req.getField(11));
        x.target = orig.rrn;
        res.setField(37, x.rrn);
        res.setField(38, x.authCode);
        return "00";
    }

    /**
     * Reversal (0400) of a card payment the terminal sent with this trace number and amount: the
     * money goes back (and off the repaid card) and the payment is REVERSED. One that the server
     * never accepted is 25; one already reversed or voided, 12.
     */
    private String reverse(IsoMessage req, Ledger.Terminal t) {
        long amount = parseAmount(req.getField(4));
        synchronized (ledger) {
            for (Ledger.Txn x : ledger.txns(t.user)) {
                if (x.terminalCode.equals(t.terminalCode) && x.traceNo != null && x.traceNo.equals(req.getField(11))
                        && x.amount == amount && !"VOID".equals(x.type) && !"BALANCE".equals(x.type)) {
                    if (!"SUCCESS".equals(x.status)) {
                        return "12";
                    }
                    x.status = "REVERSED";
                    ledger.existingCard(x.pan).balance += x.amount;
                    if ("REPAY".equals(x.type)) {
                        ledger.existingCard(x.target).balance -= x.amount;
                    }
                    return "00";
                }
            }
        }
        return "25";
    }

    /**
     * Settlement (0500): field 48 is the terminal's total (12 digits, fen) and count (3) of the
     * sales it holds unsettled, zero-filled to 62. The answer is the server's own figures the same
     * way, ending in 1 when they agree (the sales are then settled and the terminal's batch moves
     * on) or 2 when they do not.
     */
    private String settle(IsoMessage req, IsoMessage res, Ledger.Terminal t) {
        String f48 = req.getField(48);
        if (f48 == null || f48.length() < 15 || !f48.substring(0, 15).matches("\\d{15}")) {
            return "30";
        }
        synchronized (ledger) {
            long sum = 0;
            int count = 0;
            List<Ledger.Txn> open = new ArrayList<Ledger.Txn>();
            for (Ledger.Txn x : ledger.txns(t.user)) {
                if (x.terminalCode.equals(t.terminalCode) && !x.settled && "SUCCESS".equals(x.status)
                        && !"BALANCE".equals(x.type) && !"VOID".equals(x.type)) {
                    sum += x.amount;
                    count++;
                    open.add(x);
                }
            }
            String mine = String.format("%012d%03d", sum, count);
            boolean agree = mine.equals(f48.substring(0, 15));
            if (agree) {
                for (Ledger.Txn x : open) {
                    x.settled = true;
                }
                t.batchNo = String.format("%06d", Integer.parseInt(t.batchNo) % 999999 + 1);
            }
            res.setField(48, IsoUtils.padRightZeros(mine, 61) + (agree ? "1" : "2"));
            res.setField(602, t.batchNo);
        }
        return "00";
    }

    /** PAN from field 2, else from the track 2 in field 35; null when neither is a card number. */
    private static String panOf(IsoMessage req) {
        String pan = req.getField(2);
        if (pan == null && req.getField(35) != null) {
            String t2 = req.getField(35);
            int d = t2.indexOf('D');
            pan = d < 0 ? t2 : t2.substring(0, d);
        }
        return pan != null && pan.matches("\\d{13,19}") ? pan : null;
    }

    /** The PIN in the block of field 52 (under the terminal's PIN key), or null without one. */
    private static String pinOf(IsoMessage req, String pan, Ledger.Terminal t) {
        String block = req.getField(52);
        if (block == null || t.pinKey == null) {
            return null;
        }
        byte[] clear = CardHolder.des(CardHolder.hex(t.pinKey), CardHolder.hex(block), false);
        String acct = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] a = CardHolder.hex(acct);
        for (int i = 0; i < 8; i++) {
            clear[i] ^= a[i];
        }
        String h = IsoUtils.bytesToHex(clear);
        int len = Integer.parseInt(h.substring(0, 2));
        return len < 4 || len > 12 ? "" : h.substring(2, 2 + len);
    }

    private static long parseAmount(String field4) {
        return field4 == null || !field4.matches("\\d+") ? 0 : Long.parseLong(field4);
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static String bankOf(String pan) {
        String[][] bins = { { "622588", "招商银行" }, { "622848", "中国农业银行" }, { "621700", "中国建设银行" },
                { "622202", "中国工商银行" }, { "621661", "中国银行" }, { "622262", "交通银行" } };
        for (String[] b : bins) {
            if (pan.startsWith(b[0])) {
                return b[1];
            }
        }
        return "银联卡";
    }

    // ---- phone message answers ----

    private static byte[] answer(Ledger.Session s, String... parts) {
        return withMac(String.join("|", parts).getBytes(StandardCharsets.UTF_8), s.macKey);
    }

    private byte[] refuse(String code, String message) {
        String digest = Md5Utils.toHexString(ledger.hex(8));
        byte[] body = (code + "|" + message + "|" + digest).getBytes(StandardCharsets.UTF_8);
        return withMac(body, Md5Utils.extractSegments(digest));
    }

    private static byte[] withMac(byte[] body, String key) {
        byte[] mac = Md5Utils.md5Bytes(IsoUtils.computeMac(body) + key);
        byte[] out = new byte[body.length + mac.length];
        System.arraycopy(body, 0, out, 0, body.length);
        System.arraycopy(mac, 0, out, body.length, mac.length);
        return out;
    }

    private static byte[] read(DataInputStream in, ByteArrayOutputStream covered, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        covered.write(b, 0, n);
        return b;
    }

    private static byte[] readVar(DataInputStream in, ByteArrayOutputStream covered, int lengthBytes)
            throws IOException {
        String len = IsoUtils.bytesToHex(read(in, covered, lengthBytes));
        return read(in, covered, Integer.parseInt(len));
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
