/*
 * Stand-in back end, not part of any SDK: the issuer's check of the cardholder on a card sale that needs
 * it (field 51, TLV). A sale of VERIFY_FROM or more by a card not checked before is answered C1 and held
 * under a reference number (field 37), nothing charged. The terminal then sends 0220 (process 000909) for
 * that reference with DF13 CVV2 (3 digits), DF18 the expiry (YYMM, as the card carries it), DF14 the ID
 * card number and DF15 a mobile number: wrong ones come back C3 with DF17 naming them (the terminal asks
 * for them again); right ones C2 with DF15, and a code is texted to that number. 0220 with DF16 (the
 * code): right, the held sale is charged as a sale (00); wrong, C2 again. Process 170809 texts a new code.
 */
package com.jalsafen.stubserver;

import com.jalsafen.utils.iso8583.IsoMessage;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.TlvEncoder;
import com.jalsafen.utils.iso8583.codec.TlvEntry;
import com.jalsafen.utils.iso8583.codec.TlvParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds a large first sale by a card behind a cardholder check and charges it only once the texted
 * code comes back. hold stores a Held under a new "HC" reference, and check moves that entry from
 * data check to texted code to charge. charge deducts the balance under the Ledger's lock and
 * records the sale. A card joins checked only when a sale is charged, so a card whose check never
 * finishes is held again.
 */
final class HolderCheck {
    /** Sales from 5000.00 yuan by a card not checked before need the check. */
    static final long VERIFY_FROM = 500000L;

    private static final class Held {
        String pan, expiry, trace, phone, code;
        long amount;
    }

    private final Ledger ledger;
    private final Map<String, Held> held = new HashMap<String, Held>();
    private final Set<String> checked = new HashSet<String>();

    HolderCheck(Ledger ledger) {
        this.ledger = ledger;
    }

    /** C1 when this sale needs the check (it is then held), else null. */
    synchronized String hold(IsoMessage req, IsoMessage res, String pan, long amount) {
        if (amount < VERIFY_FROM || checked.contains(pan)) {
            return null;
        }
        Held h = new Held();
        h.pan = pan;
        h.amount = amount;
        h.trace = req.getField(11);
        String t2 = req.getField(35) == null ? "" : req.getField(35);
        h.expiry = req.getField(14) != null ? req.getField(14)
                : t2.indexOf('D') >= 0 && t2.length() >= t2.indexOf('D') + 5 ? t2.substring(t2.indexOf('D') + 1, t2.indexOf('D') + 5) : "";
        String rrn = "HC" + ledger.digits(10);
        held.put(rrn, h);
        res.setField(37, rrn);
        return "C1";
    }

    /** 0220 of terminal t: the holder's data, or the code texted, for a held sale. */
    synchronized String check(IsoMessage req, IsoMessage res, Ledger.Terminal t, MerchantPaths texts) {
        Held h = req.getField(37) == null ? null : held.get(req.getField(37));
        if (h == null) {
            return "25";
        }
        res.setField(37, req.getField(37));
        Map<String, String> in = new HashMap<String, String>();
        try {
            for (TlvEntry e : new TlvParser().parse(IsoUtils.hexStringToBytes(req.getField(51)))) {
                in.put(e.getTag(), new String(e.getValue(), StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            return "30";
        }
        String process = String.valueOf(req.getField(3));
        if ("170809".equals(process)) {
            return text(h, texts) ? "00" : "C2";
        }
        if (in.containsKey("DF16")) {
            if (h.code == null || !h.code.equals(in.get("DF16"))) {
                res.setField(51, tlv("DF15", h.phone == null ? "" : h.phone));
                return "C2";
            }
            return charge(req.getField(37), h, res, t);
        }
        StringBuilder wrong = new StringBuilder();
        if (!String.valueOf(in.get("DF13")).matches("\\d{3}")) {
            wrong.append("|DF13");
        }
        if (!h.expiry.equals(in.get("DF18"))) {
            wrong.append("|DF18");
        }
        if (!String.valueOf(in.get("DF14")).matches("\\d{17}[\\dXx]")) {
            wrong.append("|DF14");
        }
        if (!String.valueOf(in.get("DF15")).matches("1\\d{10}")) {
            wrong.append("|DF15");
        }
        if (wrong.length() > 0) {
            res.setField(51, tlv("DF17", wrong.substring(1)));
            return "C3";
        }
        h.phone = in.get("DF15");
        text(h, texts);
        res.setField(51, tlv("DF15", h.phone));
        return "C2";
    }

    /** Texts a new code to the held sale's phone; false before a phone was given. */
    private boolean text(Held h, MerchantPaths texts) {
        if (h.phone == null) {
            return false;
        }
        h.code = ledger.digits(6);
        texts.sms(h.phone, "您尾号" + h.pan.substring(h.pan.length() - 4) + "的银行卡正在刷卡消费" + DeviceOrderPaths.yuan(h.amount)
                + "元，持卡人身份验证码为" + h.code);
        return true;
    }

    private String charge(String rrn, Held h, IsoMessage res, Ledger.Terminal t) {
        synchronized (ledger) {
            Ledger.Card card = ledger.card(h.pan, null);
            if (card.balance < h.amount) {
                return "51";
            }
            held.remove(rrn);
            checked.add(h.pan);
            card.balance -= h.amount;
            Ledger.Txn x = ledger.record("SALE", h.pan, h.amount, t, h.trace);
            res.setField(4, String.format("%012d", h.amount));
            res.setField(15, new SimpleDateFormat("MMdd").format(new Date(x.time)));
            res.setField(37, x.rrn);
            res.setField(38, x.authCode);
            return "00";
        }
    }

    private static String tlv(String tag, String value) {
        return IsoUtils.bytesToHex(new TlvEncoder().encode(new TlvEntry[] { new TlvEntry(tag, value.getBytes(StandardCharsets.UTF_8)) }));
    }
}
