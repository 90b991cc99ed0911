/*
 * Stand-in back end, not part of any SDK: the HTTP paths of the device, order and help screens
 *, worked on the Ledger. A request's user is the session of its login key (the
 * "lk" or "loginKey" form field, or the loginKey header that HttpUtil sends).
 *  /mes/mbc/b                                bind a reader (s = serial) to the user
 *  /customerapp/pos/getshopposinfo           the user's bound readers
 *  /customerapp/pos/getshopactposinfo        those of them that have signed in (activated)
 *  /customerapp/order/getOrderTodayInfo      today's sales of the user, 10 a page after orderId
 *  /customerapp/getSignPic, /order/getsignpic the signature picture of a sale (externalId = reference
 *                                            number): as {"a": bytes}, or the picture itself
 *  /mes/sec/transPrefix                      the user's settlement product (T1 only: none open)
 *  /mes/help/getHelpListCollect              the help centre's questions and answers
 *  /mes/scc/getWithdrawPageList.action       the user's self-help withdrawals (those MerchantPaths made), newest
 *                                            first, 10 a page (cp); id = the withdrawal's number
 *  /mes/scc/getWithdrawStatusInfo            one withdrawal (id): amount, fee, paid to the bank card
 *  /mes/scc/newRemitBillQuery.action         the remittances to the bank card (PayOrder): each withdrawal paid out
 *  /customerapp/settle/getsettlebilllist     the settlement bills (UIPayment): one a batch that its terminal settled
 *                                            (0500), newest first, pageSize a page (pageIndex from 0); fee at the
 *                                            merchant category's rate (MerchantPaths.FEES)
 */
package com.jalsafen.stubserver;

import com.jalsafen.stub.JbigPicture;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the app's device, sales, signature, withdrawal, remittance, settlement and help requests
 * from in-memory state. Each handler first finds the session by "lk", then by "loginKey", and
 * answers a login error when neither names one. Bound readers are kept only in this object's map,
 * not in the Ledger. Sales, cards and users come from the shared Ledger. Withdrawals come from
 * MerchantPaths, which the handlers look up on every call. Every withdrawal, remittance and
 * settlement is reported as SUCCESS. Amounts are held in fen and shown as yuan by yuan, so 123456
 * becomes "1234.56".
 */
final class DeviceOrderPaths {
    private static final String[] MODELS = { "TY633", "LD18", "I21B", "P27", "M188", "MF60", "A19",
            "M35", "C821", "ME11", "M1210", "A14", "ME30", "N38" };
    private static final String[][] HELP = {
        { "1", "刷卡问题", "刷卡失败怎么办？", "<p>请确认刷卡器已连接并有电，重新刷卡；多次失败请更换银行卡。</p>" },
        { "1", "刷卡问题", "交易成功为什么还要签名？", "<p>签名是持卡人对交易的确认，未签名的订单可在交易订单中补签。</p>" },
        { "2", "结算问题", "资金什么时候到账？", "<p>T1交易在下个工作日到账，节假日顺延。</p>" },
    };

    /** Serial numbers bound per user, in binding order. */
    private final Map<String, List<String>> bound = new LinkedHashMap<String, List<String>>();
    private final Ledger ledger;

    private DeviceOrderPaths(Ledger ledger) {
        this.ledger = ledger;
    }

    static void register(StubServer server) {
        final DeviceOrderPaths p = new DeviceOrderPaths(server.ledger());
        server.on("/mes/mbc/b", p::bind);
        server.on("/customerapp/pos/getshopposinfo", params -> p.devices(params, false));
        server.on("/customerapp/pos/getshopactposinfo", params -> p.devices(params, true));
        server.on("/customerapp/order/getOrderTodayInfo", p::orders);
        server.on("/customerapp/getSignPic", p::signPic);
        server.on("/customerapp/order/getsignpic", p::signPicture);
        server.on("/mes/sec/transPrefix", p::transPrefix);
        server.on("/mes/help/getHelpListCollect", p::help);
        server.on("/customerapp/settle/getsettlebilllist", p::settleBills);
        // the withdrawals are MerchantPaths' (registered after these)
        server.on("/mes/scc/getWithdrawPageList.action", params -> p.withdrawals(params, MerchantPaths.of(server), false));
        server.on("/mes/scc/newRemitBillQuery.action", params -> p.withdrawals(params, MerchantPaths.of(server), true));
        server.on("/mes/scc/getWithdrawStatusInfo", params -> p.withdrawal(params, MerchantPaths.of(server)));
    }

    /** A withdrawal's fee, as MerchantPaths charges it. */
    private static long fee(long amount) {
        return Math.max(200, amount / 1000);
    }

    /** The withdrawals as a page of the list (SelfHelpOrder), or as remittances to the bank (PayOrder). */
    private Object withdrawals(Map<String, String> params, MerchantPaths merchants, boolean remits) throws Exception {
        Ledger.Session s = session(params);
        if (s == null) {
            return result("E0", "登录已失效，请重新登录");
        }
        List<long[]> all = merchants.withdrawalsOf(s.user);
        int page = params.get("cp") != null && params.get("cp").matches("\\d+") ? Math.max(1, Integer.parseInt(params.get("cp"))) : 1;
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray list = new JSONArray();
        for (int i = all.size() - 1 - (page - 1) * 10, n = 0; i >= 0 && n < 10; i--, n++) {
            long[] w = all.get(i);
            if (remits) {
                Ledger.User u = ledger.user(s.user);
                String card = u == null ? "" : u.info.getOrDefault("bcn", "");
                list.put(new JSONObject().put("bankAccountNo", card.length() > 4 ? "****" + card.substring(card.length() - 4) : card)
                        .put("remitAmount", yuan(w[1] - fee(w[1]))).put("remitBillStatus", "SUCCESS")
                        .put("billStatusDesc", "已到账").put("lastUpdateDate", time.format(w[0])).put("failReason", ""));
            } else {
                list.put(new JSONObject().put("id", String.valueOf(i + 1)).put("amount", yuan(w[1]))
                        .put("status", "SUCCESS").put("transDate", time.format(w[0])));
            }
        }
        JSONObject result = new JSONObject().put("showCount", "10").put("totalResult", String.valueOf(all.size()))
                .put("totalPage", String.valueOf(Math.max(1, (all.size() + 9) / 10))).put("object", list);
        return new JSONObject().put("resultCode", "00").put("result", result).toString();
    }

    private Object withdrawal(Map<String, String> params, MerchantPaths merchants) throws Exception {
        Ledger.Session s = session(params);
        if (s == null) {
            return result("E0", "登录已失效，请重新登录");
        }
        List<long[]> all = merchants.withdrawalsOf(s.user);
        String id = params.get("id");
        int i = id != null && id.matches("\\d{1,6}") ? Integer.parseInt(id) - 1 : -1;
        if (i < 0 || i >= all.size()) {
            return result("01", "提现记录不存在");
        }
        long[] w = all.get(i);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String at = time.format(w[0]);
        JSONObject r = new JSONObject().put("resultCode", "00").put("resultMsg", "").put("amount", yuan(w[1]))
                .put("transFee", yuan(fee(w[1]))).put("receiveAmount", yuan(w[1] - fee(w[1]))).put("status", "SUCCESS")
                .put("payStatus", "SUCCESS").put("transDate", at).put("payDate", at).put("completeDate", at)
                .put("minute", "0").put("isCredit", "true").put("isRisk", "false").put("creditDate", at).put("riskDate", "");
        return new JSONObject().put("resultCode", "00").put("result", r).toString();
    }

    private Ledger.Session session(Map<String, String> params) {
        Ledger.Session s = ledger.session(params.get("lk"));
        return s != null ? s : ledger.session(params.get("loginKey"));
    }

    private static String result(String code, String msg) throws Exception {
        return new JSONObject().put("resultCode", code).put("resultMsg", msg).toString();
    }

    private static String error(String code, String msg) throws Exception {
        return new JSONObject().put("errCode", code).put("errMsg", msg).toString();
    }

    private synchronized Object bind(Map<String, String> params) throws Exception {
        Ledger.Session s = session(params);
        if (s == null) {
            return result("01", "登录已失效，请重新登录");
        }
        String sn = params.get("s");
        if (sn == null || !sn.matches("[A-Za-z0-9]{6,32}")) {
            return result("02", "设备序列号有误");
        }
        Ledger.Terminal t = ledger.terminalFor(sn, s.user);
        if (!t.user.equals(s.user)) {
            return result("03", "该设备已被其他商户绑定");
        }
        List<String> mine = bound.computeIfAbsent(s.user, k -> new ArrayList<String>());
        if (mine.contains(sn)) {
            return result("04", "该设备已绑定");
        }
        mine.add(sn);
        // The next login's device list (ptl) names the bound readers' models.
        Map<String, String> info = ledger.user(s.user).info;
        String types = info.get("ptl");
        if (types == null || !java.util.Arrays.asList(types.split(",")).contains(model(sn))) {
            info.put("ptl", types == null ? model(sn) : types + "," + model(sn));
        }
        return result("00", "绑定成功");
    }

    private synchronized Object devices(Map<String, String> params, boolean activatedOnly) throws Exception {
        Ledger.Session s = session(params);
        if (s == null) {
            return error("01", "登录已失效，请重新登录");
        }
        JSONArray list = new JSONArray();
        List<String> mine = bound.get(s.user);
        if (mine != null) {
            for (String sn : mine) {
                Ledger.Terminal t = ledger.terminalFor(sn, s.user);
                if (activatedOnly && t.macKey == null) {
                    continue;
                }
                list.put(new JSONObject().put("posId", t.terminalCode).put("posSn", sn).put("type", model(sn))
                        .put("actType", "").put("transFee", "").put("prodFee", ""));
            }
        }
        return new JSONObject().put("posList", list).toString();
    }

    /** The reader model a serial number starts with; "POS" when it names none. */
    static String model(String sn) {
        String best = "POS";
        for (String m : MODELS) {
            if (sn.toUpperCase().startsWith(m) && m.length() > (best.equals("POS") ? 0 : best.length())) {
                best = m;
            }
        }
        return best;
    }

    private Object orders(Map<String, String> params) throws Exception {
        Ledger.Session s = session(params);
        if (s == null) {
            return new JSONObject().put("success", "false").put("reason", "登录已失效，请重新登录").toString();
        }
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        List<Ledger.Txn> today = new ArrayList<Ledger.Txn>();
        long sum = 0;
        for (Ledger.Txn x : ledger.txns(s.user)) {
            if ("SALE".equals(x.type) && x.time >= midnight.getTimeInMillis()) {
                today.add(0, x);
                if ("SUCCESS".equals(x.status)) {
                    sum += x.amount;
                }
            }
        }
        int countDone = 0;
        for (Ledger.Txn x : today) {
            if ("SUCCESS".equals(x.status)) {
                countDone++;
            }
        }
        String after = params.get("orderId");
        int from = 0;
        if (after != null && !after.isEmpty()) {
            for (int i = 0; i < today.size(); i++) {
                if (today.get(i).rrn.equals(after)) {
                    from = i + 1;
                }
            }
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray list = new JSONArray();
        for (int i = from; i < today.size() && i < from + 10; i++) {
            Ledger.Txn x = today.get(i);
            boolean unsigned = x.signature == null && "SUCCESS".equals(x.status);
            list.put(new JSONObject().put("cardNo", mask(x.pan)).put("orderId", x.rrn).put("amount", yuan(x.amount))
                    .put("orderNo", x.rrn).put("orderTime", time.format(x.time))
                    .put("orderStatus", "VOIDED".equals(x.status) ? "REPEAL" : "REVERSED".equals(x.status) ? "REVERSALED" : x.settled ? "SETTLED" : "TRADED")
                    .put("batchNo", x.batchNo).put("traceNo", x.traceNo).put("realCardNo", unsigned ? x.pan : "")
                    .put("signStatus", x.signature == null ? "0" : "1")
                    .put("businessType", "NFC".equals(x.target) ? "NFC_YHK" : "POS")
                    .put("isIC", x.icData == null ? "0" : "1").put("icData", x.icData == null ? "" : x.icData));
        }
        JSONObject result = new JSONObject().put("todayCount", String.valueOf(countDone)).put("todaySum", yuan(sum))
                .put("creditDayLeft", yuan(Math.max(0, Ledger.SINGLE_LIMIT * 5 - sum)))
                .put("creditMonthLeft", "-99999.99").put("orderList", list);
        return new JSONObject().put("success", "true").put("result", result).toString();
    }

    /** The signature as a picture: a stored JBIG signature becomes a BMP, anything else stays as it is. */
    static byte[] picture(String signatureHex) {
        byte[] raw = new byte[signatureHex.length() / 2];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(signatureHex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] bmp = JbigPicture.toBmp(raw);
        return bmp != null ? bmp : raw;
    }

    private Ledger.Txn signedSale(Map<String, String> params) {
        Ledger.Session s = session(params);
        String rrn = params.get("externalId");
        Ledger.Txn x = rrn == null ? null : ledger.txnByRrn(rrn);
        return s == null || x == null || !x.user.equals(s.user) || x.signature == null ? null : x;
    }

    /** The signature picture of a sale as {"a":[bytes]}; an errCode when there is none. */
    private Object signPic(Map<String, String> params) throws Exception {
        Ledger.Txn x = signedSale(params);
        if (x == null) {
            return error("25", "无签名");
        }
        JSONArray bytes = new JSONArray();
        for (byte b : picture(x.signature)) {
            bytes.put(b);
        }
        return new JSONObject().put("a", bytes).toString();
    }

    /** The picture itself (UISignPic reads the body); a short code when the sale has none yet. */
    private Object signPicture(Map<String, String> params) {
        Ledger.Txn x = signedSale(params);
        return x == null ? "waitForSync" : picture(x.signature);
    }

    private Object transPrefix(Map<String, String> params) throws Exception {
        Ledger.Session s = session(params);
        if (s == null) {
            return result("01", "登录已失效，请重新登录");
        }
        Ledger.User u = ledger.user(s.user);
        boolean t0 = u != null && "true".equals(u.info.get("t0"));
        JSONObject r = new JSONObject().put("flag", t0 ? "1" : "0").put("openProduct", t0 ? "true" : "false")
                .put("limitAmount", t0 ? yuan(Ledger.SINGLE_LIMIT) : "").put("DF42", t0 ? "T0" : "")
                .put("settleType", t0 ? "T0T1" : "T1");
        return new JSONObject().put("resultCode", "00").put("resultMsg", "").put("result", r).toString();
    }

    private Object help(Map<String, String> params) throws Exception {
        if (session(params) == null) {
            return result("01", "登录已失效，请重新登录");
        }
        JSONArray objects = new JSONArray();
        for (String[] h : HELP) {
            objects.put(new JSONObject().put("questionTypeId", h[0]).put("questionTypeName", h[1])
                    .put("description", h[2]).put("answer", h[3]).put("createTime", "").put("filePath", ""));
        }
        JSONObject result = new JSONObject().put("currentPage", "1").put("object", objects);
        return new JSONObject().put("resultCode", "00").put("result", result).toString();
    }

    private Object settleBills(Map<String, String> params) throws Exception {
        Ledger.Session s = session(params);
        if (s == null) {
            return error("01", "登录已失效，请重新登录");
        }
        Ledger.User u = ledger.user(s.user);
        double rate = 0.006;
        for (String[] f : MerchantPaths.FEES) {
            if (u != null && f[0].equals(u.info.getOrDefault("mc", "5311"))) {
                rate = Double.parseDouble(f[1].replaceAll("[^0-9.]", "")) / 100;
            }
        }
        Map<String, long[]> batches = new LinkedHashMap<String, long[]>(); // terminal+batch: sum, last time
        for (Ledger.Txn x : ledger.txns(s.user)) {
            if (x.settled && "SALE".equals(x.type)) {
                long[] b = batches.computeIfAbsent(x.terminalCode + x.batchNo, k -> new long[2]);
                b[0] += x.amount;
                b[1] = Math.max(b[1], x.time);
            }
        }
        List<String> ids = new ArrayList<String>(batches.keySet());
        int size = params.getOrDefault("pageSize", "10").matches("\\d{1,3}") ? Math.max(1, Integer.parseInt(params.get("pageSize"))) : 10;
        int page = params.getOrDefault("pageIndex", "0").matches("\\d{1,6}") ? Integer.parseInt(params.get("pageIndex")) : 0;
        JSONArray list = new JSONArray();
        for (int i = ids.size() - 1 - page * size, n = 0; i >= 0 && n < size; i--, n++) {
            long[] b = batches.get(ids.get(i));
            long fee = Math.round(b[0] * rate);
            list.put(new JSONObject().put("settleId", ids.get(i)).put("settleDate", new SimpleDateFormat("yyyy-MM-dd").format(b[1]))
                    .put("settleAmount", yuan(b[0])).put("settleFee", yuan(fee)).put("remitAmount", yuan(b[0] - fee))
                    .put("settleStatus", "SUCCESS").put("totalResult", String.valueOf(ids.size())));
        }
        return new JSONObject().put("settleList", list).toString();
    }

    static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    private static String mask(String pan) {
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }
}
