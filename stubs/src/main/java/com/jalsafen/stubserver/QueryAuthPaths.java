/*
 * Stand-in back end, not part of any SDK: the HTTP paths of the queries, settlement, notices,
 * message centre, push registration, VIP check, device statistics and real-name and credit
 * authentication, raising the limit, face check, worked on the Ledger.
 * A merchant is found by its session (login key: "lk", "loginKey" or the loginKey header) or by
 * its customer number ("customerNo", "c", "user_no").
 *     /customerapp/order/getorderlist, getorderinfo, gettradecollectlist   the merchant's card sales
 *     /customerapp/settle/getsettleaccountinfolist   the settlement card (the one authenticated last)
 *     /customerapp/notice/getbulletinlist, getbulletininfo, /mes/cflv/crc, /mes/user/mineProduct
 *     /customerapp/mc/groupUnread, queryMsgs, readGroup, emptyMsgs, readMsg   the message centre:
 *       TTF_JS one message a sale, TTF_TE one a limit change, BROAD_CALL one a notice; read groups
 *       stay read, emptied messages are gone
 *     /mes/xpc/xpr, /mes/excellentCustomer/checkCustomer, /customerapp/cfg/setphoneinfo
 *     /mes/auth/findAuthInfo, deditAuth, deditChange, creditAuth, creditPass, confirmCredit,
 *     findRaiseInfoNew, pairVerificationNew, /mes/regCode/rcc (the activation code texted to the merchant
 *     by /mes/regCode/cos, MerchantPaths, opens WeChat and contactless pay)
 *     /mes/auth/uploadCredit (the credit card's photo), /mes/murc/uploadRegist (ID card photos),
 *     /mes/rlc/as (state of the limit application, a bare code: 03 none, 01 under review),
 *     /mes/rlc/rl (the application with its three photos)
 *     /customerapp/order/setsignpic   a receipt photo for a sale
 *     /mes/qrCode/queryQrCodeInfo, /mes/qrCode/img   the merchant's WeChat pay QR code (a PNG made with
 *     ZXing, holding the merchant's pay link); registered after MerchantPaths, whose empty answer it replaces
 */
package com.jalsafen.stubserver;

import com.jalsafen.zyt.util.IdCardUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QueryAuthPaths {
    /** Limits (yuan) before and after each authentication step. */
    static final String BASE_LIMIT = "20000", FACE_LIMIT = "50000", CREDIT_LIMIT = "100000";
    /** Debit statuses, as the app's dedit_status array lists them. */
    static final String D_INIT = "INIT", D_FAIL = "FAIL", D_SUCC = "SUCC", D_CHANGED = "CHANGESUCC";

    /** The notices the operator published: id, title, text. */
    public final List<String[]> notices = new ArrayList<String[]>();
    private final Ledger ledger;
    private final Map<String, String> byCustomerNo = new HashMap<String, String>();
    /** Per user: its message-centre messages (id, group, title, text, time) and their state. */
    private final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
    private final Map<String, Set<String>> seen = new HashMap<String, Set<String>>();
    private int nextMsgId = 1;
    /** Sales whose receipt photo was uploaded (setsignpic). */
    private final Set<String> receipts = java.util.Collections.synchronizedSet(new HashSet<String>());

    private QueryAuthPaths(Ledger ledger) {
        this.ledger = ledger;
        notices.add(new String[] { "1", "春节期间结算安排", "春节期间T1交易顺延至节后第一个工作日结算。" });
        notices.add(new String[] { "2", "系统升级公告", "本周六0:00至6:00系统升级，期间暂停交易。" });
    }

    static QueryAuthPaths register(StubServer s) {
        QueryAuthPaths p = new QueryAuthPaths(s.ledger());
        s.on("/customerapp/order/getorderlist", p::orderList);
        s.on("/customerapp/order/getorderinfo", p::orderInfo);
        s.on("/customerapp/order/gettradecollectlist", p::tradeSums);
        s.on("/customerapp/settle/getsettleaccountinfolist", p::settleAccounts);
        s.on("/customerapp/notice/getbulletinlist", p::noticeList);
        s.on("/customerapp/notice/getbulletininfo", p::noticeInfo);
        s.on("/mes/cflv/crc", p::changeFee);
        s.on("/mes/user/mineProduct", p::mineProduct);
        s.on("/customerapp/mc/groupUnread", p::groupUnread);
        s.on("/customerapp/mc/queryMsgs", p::queryMsgs);
        s.on("/customerapp/mc/readGroup", p::readGroup);
        s.on("/customerapp/mc/emptyMsgs", p::emptyMsgs);
        s.on("/customerapp/mc/readMsg", p::readGroup);
        s.on("/mes/xpc/xpr", p::xmppRegister);
        s.on("/mes/excellentCustomer/checkCustomer", p::checkVip);
        s.on("/customerapp/cfg/setphoneinfo", p::phoneInfo);
        s.on("/mes/auth/findAuthInfo", p::authInfo);
        s.on("/mes/auth/deditAuth", p::debitAuth);
        s.on("/mes/auth/deditChange", p::debitChange);
        s.on("/mes/auth/creditAuth", p::creditAuth);
        s.on("/mes/auth/creditPass", p::creditPass);
        s.on("/mes/auth/confirmCredit", p::confirmCredit);
        s.on("/mes/auth/findRaiseInfoNew", p::raiseInfo);
        s.on("/mes/auth/pairVerificationNew", p::pairVerification);
        s.on("/mes/regCode/rcc", p::regCode);
        s.on("/mes/auth/uploadCredit", p::uploadCredit);
        s.on("/mes/murc/uploadRegist", p::uploadRegist);
        s.on("/mes/rlc/as", p::limitApplyState);
        s.on("/mes/rlc/rl", p::limitApply);
        s.on("/customerapp/order/setsignpic", p::receiptPhoto);
        s.on("/mes/qrCode/queryQrCodeInfo", p::qrCodeInfo);
        s.on("/mes/qrCode/img", p::qrCodeImage);
        s.on("/status/Online", p::pushStatus);
        s.on("/status/Offline", p::pushStatus);
        return p;
    }

    // ---- who asks ----

    private synchronized Ledger.User user(Map<String, String> p) {
        for (String k : new String[] { "lk", "loginKey" }) {
            Ledger.Session s = ledger.session(p.get(k));
            if (s != null) {
                Ledger.User u = ledger.user(s.user);
                if (u.info.get("customerNo") != null) {
                    byCustomerNo.put(u.info.get("customerNo"), u.name);
                }
                return u;
            }
        }
        for (String k : new String[] { "customerNo", "c", "user_no", "cm" }) {
            String name = p.get(k) == null ? null : byCustomerNo.get(p.get(k));
            if (name == null && p.get(k) != null) {
                Ledger.User u = ledger.userWithInfo("customerNo", p.get(k));
                name = u == null ? null : u.name;
            }
            if (name != null) {
                return ledger.user(name);
            }
        }
        return null;
    }

    private static String result(String code, String msg, Object result) throws Exception {
        JSONObject j = new JSONObject().put("resultCode", code).put("resultMsg", msg);
        return (result == null ? j : j.put("result", result)).toString();
    }

    private static String error(String code, String msg) throws Exception {
        return new JSONObject().put("errCode", code).put("errMsg", msg).toString();
    }

    private static String time(long t, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(t));
    }

    private static String mask(String pan) {
        return pan == null || pan.length() < 10 ? String.valueOf(pan)
                : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }

    private static String status(Ledger.Txn x) {
        return "VOIDED".equals(x.status) ? "REPEAL" : "REVERSED".equals(x.status) ? "REVERSALED" : "SUCCESS";
    }

    private List<Ledger.Txn> sales(Ledger.User u) {
        List<Ledger.Txn> out = new ArrayList<Ledger.Txn>();
        for (Ledger.Txn x : ledger.txns(u.name)) {
            if ("SALE".equals(x.type)) {
                out.add(0, x);
            }
        }
        return out;
    }

    // ---- F: transactions ----

    private Object orderList(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return error("807", "登录已失效，请重新登录");
        }
        List<Ledger.Txn> all = sales(u);
        int from = 0;
        String after = p.get("orderId");
        for (int i = 0; after != null && i < all.size(); i++) {
            if (all.get(i).rrn.equals(after)) {
                from = i + 1;
            }
        }
        int length = p.containsKey("length") ? Integer.parseInt(p.get("length")) : 10;
        JSONArray list = new JSONArray();
        for (int i = from; i < all.size() && i < from + length; i++) {
            Ledger.Txn x = all.get(i);
            list.put(new JSONObject().put("orderId", x.rrn).put("externalId", x.rrn)
                    .put("amount", DeviceOrderPaths.yuan(x.amount)).put("pan", mask(x.pan))
                    .put("createTime", time(x.time, "yyyy-MM-dd HH:mm:ss")).put("status", status(x))
                    .put("customerNo", u.info.getOrDefault("customerNo", u.name))
                    .put("haveSignPic", x.signature != null));
        }
        return new JSONObject().put("orderList", list).toString();
    }

    private Object orderInfo(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        Ledger.Txn x = ledger.txnByRrn(p.getOrDefault("externalId", ""));
        if (u == null || x == null || !x.user.equals(u.name)) {
            return error("801", "订单不存在");
        }
        Ledger.Card card = ledger.existingCard(x.pan);
        return new JSONObject().put("amount", DeviceOrderPaths.yuan(x.amount)).put("pan", mask(x.pan))
                .put("createTime", time(x.time, "yyyy-MM-dd HH:mm:ss")).put("status", status(x))
                .put("customerNo", u.info.getOrDefault("customerNo", u.name)).put("transType", "PURCHASE")
                .put("issuer", bankName(x.pan)).put("posCati", x.terminalCode).put("posBatch", x.batchNo)
                .put("cardType", card != null && card.credit ? "CREDIT_CARD" : "DEBIT_CARD")
                .put("externalId", x.rrn).put("customerOrderCode", x.traceNo).put("posRequestId", x.traceNo)
                .put("creditStatus", "N").put("haveSignPic", x.signature != null ? "Y" : "N")
                .put("uploadSignPicType", x.signature != null ? "FALSE" : receipts.contains(x.rrn) ? "RESET" : "TRUE").put("customerFee", DeviceOrderPaths.yuan(x.amount * 6 / 1000))
                .put("responseCode", "00").put("responseMessage", "交易成功").put("authorizationCode", x.authCode)
                .toString();
    }

    private static String bankName(String pan) {
        for (String[] b : MerchantPaths.BANKS) {
            if (pan != null && pan.startsWith(b[0])) {
                return b[1];
            }
        }
        return "银联卡";
    }

    /** Seven days a page, newest first, ending the day before orderTime (or today). */
    private Object tradeSums(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return error("807", "登录已失效，请重新登录");
        }
        Calendar day = Calendar.getInstance();
        if (p.get("orderTime") != null) {
            day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(p.get("orderTime")));
            day.add(Calendar.DATE, -1);
        }
        int length = p.containsKey("length") ? Integer.parseInt(p.get("length")) : 7;
        JSONArray list = new JSONArray();
        List<Ledger.Txn> sales = sales(u);
        for (int i = 0; i < length; i++) {
            String d = time(day.getTimeInMillis(), "yyyy-MM-dd");
            long sum = 0;
            int n = 0;
            for (Ledger.Txn x : sales) {
                if ("SUCCESS".equals(x.status) && d.equals(time(x.time, "yyyy-MM-dd"))) {
                    sum += x.amount;
                    n++;
                }
            }
            list.put(new JSONObject().put("customerNo", u.info.getOrDefault("customerNo", u.name))
                    .put("customerName", u.info.getOrDefault("cn", u.name)).put("orderTime", d)
                    .put("transAmount", DeviceOrderPaths.yuan(sum)).put("transNum", String.valueOf(n)));
            day.add(Calendar.DATE, -1);
        }
        return new JSONObject().put("tradeList", list).toString();
    }

    // ---- F: settlement ----

    private Object settleAccounts(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return error("805", "登录已失效，请重新登录");
        }
        JSONArray list = new JSONArray();
        String card = u.info.get("bcn");
        if (card != null) {
            list.put(new JSONObject().put("bankAccountNo", mask(card)).put("openBankName", bankName(card))
                    .put("priority", "1").put("startSettleAmount", u.info.getOrDefault("startSettle", "0.00")));
        }
        return new JSONObject().put("settleAccountList", list).toString();
    }

    /** fr: the fee rule (SINGLE or MANY); mc: the categories the merchant chose (kept as "feeMc"). */
    private Object changeFee(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("E0", "登录已失效", null);
        }
        String fr = p.getOrDefault("fr", "");
        if (fr.isEmpty()) {
            return result("00", "成功", new JSONObject().put("handlerCode", "1").put("handlerMeg", "请选择结算方式"));
        }
        u.info.put("fee", fr);
        u.info.put("feeMc", p.getOrDefault("mc", ""));
        return result("00", "成功", new JSONObject().put("handlerCode", "0").put("handlerMeg", "修改成功"));
    }

    private Object mineProduct(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return error("807", "登录已失效，请重新登录");
        }
        JSONArray products = new JSONArray();
        products.put(new JSONObject().put("customerNo", u.info.getOrDefault("customerNo", u.name))
                .put("customerProductStatus", "OPEN").put("limitAmount", limit(u)).put("limitTime", "00:00-23:59")
                .put("lowestSettle", "10.00").put("productName", "T1结算").put("productNo", "T1")
                .put("settleTime", "下一工作日").put("description", "交易次日结算到账")
                .put("bankRemark", "结算到尾号" + tail(u.info.get("bcn"))));
        return result("00", "成功", new JSONObject().put("products", products));
    }

    private static String tail(String card) {
        return card == null || card.length() < 4 ? "" : card.substring(card.length() - 4);
    }

    // ---- F: notices ----

    private Object noticeList(Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        String today = time(System.currentTimeMillis(), "yyyy-MM-dd");
        synchronized (notices) {
            for (String[] n : notices) {
                list.put(new JSONObject().put("bulletinId", n[0]).put("title", n[1]).put("effTime", today)
                        .put("extTime", "2099-12-31"));
            }
        }
        return new JSONObject().put("bulletinList", list).toString();
    }

    private Object noticeInfo(Map<String, String> p) throws Exception {
        synchronized (notices) {
            for (String[] n : notices) {
                if (n[0].equals(p.get("bulletinId"))) {
                    return "<html><body><h3>" + n[1] + "</h3><p>" + n[2] + "</p></body></html>";
                }
            }
        }
        return null;
    }

    // ---- F: message centre ----

    /** The user's messages, with one added for each sale, limit change and notice not yet seen. */
    private synchronized List<JSONObject> box(Ledger.User u) throws Exception {
        List<JSONObject> box = messages.computeIfAbsent(u.name, k -> new ArrayList<JSONObject>());
        Set<String> done = seen.computeIfAbsent(u.name, k -> new HashSet<String>());
        for (Ledger.Txn x : ledger.txns(u.name)) {
            if ("SALE".equals(x.type) && "SUCCESS".equals(x.status) && done.add("sale" + x.rrn)) {
                add(box, "TTF_JS", "结算提醒", "您" + time(x.time, "MM月dd日") + "的交易" + DeviceOrderPaths.yuan(x.amount)
                        + "元将于下一工作日结算到" + (u.info.get("bcn") == null ? "您的结算账户" : "尾号" + tail(u.info.get("bcn")) + "的银行卡"));
            }
        }
        if (u.info.get("limit") != null && done.add("limit" + u.info.get("limit"))) {
            add(box, "TTF_TE", "提额提醒", "您的单笔收款额度已调整为" + u.info.get("limit") + "元");
        }
        synchronized (notices) {
            for (String[] n : notices) {
                if (done.add("notice" + n[0])) {
                    add(box, "BROAD_CALL", n[1], n[2]).put("announceId", Integer.parseInt(n[0]))
                            .put("url", "https://app.paysvc.example/customerapp/notice/getbulletininfo?bulletinId=" + n[0]);
                }
            }
        }
        return box;
    }

    private JSONObject add(List<JSONObject> box, String group, String title, String text) throws Exception {
        String now = time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        JSONObject m = new JSONObject().put("id", nextMsgId++).put("msgGroup", group).put("title", title)
                .put("summary", text).put("contentTxt", text).put("sendTime", now).put("createTime", now)
                .put("userRead", 0).put("url", "").put("announceId", 0);
        box.add(m);
        return m;
    }

    private static String mc(String code, String msg, Object content) throws Exception {
        JSONObject j = new JSONObject().put("code", code).put("msg", msg);
        return (content == null ? j : j.put("content", content)).toString();
    }

    private Object groupUnread(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return mc("9001", "用户未登录", null);
        }
        JSONArray content = new JSONArray();
        synchronized (this) {
            for (String g : new String[] { "TTF_JS", "TTF_TE", "BROAD_CALL" }) {
                int n = 0;
                String last = "";
                for (JSONObject m : box(u)) {
                    if (g.equals(m.getString("msgGroup"))) {
                        last = m.getString("sendTime");
                        n += m.getInt("userRead") == 0 ? 1 : 0;
                    }
                }
                content.put(new JSONObject().put("msgGroup", g).put("num", String.valueOf(n)).put("dateTime", last));
            }
        }
        return mc("0000", "成功", content);
    }

    private Object queryMsgs(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return mc("9001", "用户未登录", null);
        }
        int begin = Integer.parseInt(p.getOrDefault("begin_msg_id", "0").isEmpty() ? "0" : p.get("begin_msg_id"));
        JSONArray content = new JSONArray();
        synchronized (this) {
            for (JSONObject m : box(u)) {
                if (m.getString("msgGroup").equals(p.get("msg_group")) && m.getInt("id") > begin) {
                    content.put(new JSONObject(m.toString()).put("userNo", u.info.getOrDefault("customerNo", u.name)));
                }
            }
        }
        return mc("0000", "成功", content);
    }

    private Object readGroup(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return mc("9001", "用户未登录", null);
        }
        synchronized (this) {
            for (JSONObject m : box(u)) {
                if (m.getString("msgGroup").equals(p.get("msg_group"))
                        || String.valueOf(m.getInt("id")).equals(p.get("msg_id"))) {
                    m.put("userRead", 1);
                }
            }
        }
        return mc("0000", "成功", new JSONArray());
    }

    private Object emptyMsgs(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return mc("9001", "用户未登录", null);
        }
        synchronized (this) {
            box(u).removeIf(m -> m.optString("msgGroup").equals(p.get("msg_group")));
        }
        return mc("0000", "成功", new JSONArray());
    }

    // ---- I: background services ----

    private Object xmppRegister(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null || p.getOrDefault("di", "").isEmpty()) {
            return result("01", "注册失败", null);
        }
        u.info.put("pushId", p.get("di"));
        return result("00", "注册成功", null);
    }

    /** A merchant whose sales reach 10000 yuan is a VIP. */
    private Object checkVip(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return error("807", "登录已失效，请重新登录");
        }
        long sum = 0;
        for (Ledger.Txn x : sales(u)) {
            sum += "SUCCESS".equals(x.status) ? x.amount : 0;
        }
        boolean vip = sum >= 1000000;
        JSONObject bus = new JSONObject().put("isVip", vip ? "Y" : "N")
                .put("content", vip ? "尊敬的优质商户，您已享受优先结算" : "");
        return new JSONObject().put("success", "true").put("busData", bus.toString()).toString();
    }

    private Object phoneInfo(Map<String, String> p) throws Exception {
        if (p.getOrDefault("externalId", "").isEmpty()) {
            return new JSONObject().put("result", "FAIL").put("reason", "缺少设备标识").toString();
        }
        Ledger.User u = user(p);
        if (u != null) {
            u.info.put("phoneModel", p.getOrDefault("deviceModel", ""));
        }
        return new JSONObject().put("result", "SUCCESS").toString();
    }

    /** The push client's state report (/appServer/type/Android/token/T/appId/P/userId/U/status/S): taken. */

    private Object pushStatus(Map<String, String> p) throws Exception {
        return new JSONObject().put("code", "200").toString();
    }

    // ---- H: real name, credit card, limit, face ----

    private static String limit(Ledger.User u) {
        return u.info.getOrDefault("limit", BASE_LIMIT);
    }

    private Object authInfo(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("01", "商户不存在", null);
        }
        String id = u.info.getOrDefault("IDN", "");
        return result("00", "成功", new JSONObject().put("IDCard", id)
                .put("bankAccountName", u.info.getOrDefault("IDUN", "")).put("bankCode", u.info.getOrDefault("bc", ""))
                .put("checkStatus", IdCardUtils.isValidIdCard(id) ? "SUCC" : "FAIL")
                .put("creditStatus", u.info.getOrDefault("creditStatus", "INIT"))
                .put("debitCardNo", mask(u.info.getOrDefault("bcn", "")))
                .put("debitStatus", u.info.getOrDefault("debitStatus", D_INIT)).put("phoneNo", u.name));
    }

    /** The settlement card is checked against the merchant's name and ID number. */
    private Object debitAuth(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("01", "商户不存在", "");
        }
        boolean ok = IdCardUtils.isValidIdCard(u.info.getOrDefault("IDN", ""))
                && u.info.getOrDefault("bcn", "").matches("\\d{16,19}");
        u.info.put("debitStatus", ok ? D_SUCC : D_FAIL);
        return result(ok ? "00" : "01", ok ? "结算卡认证成功" : "结算卡认证失败", u.info.get("debitStatus"));
    }

    private Object debitChange(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("01", "商户不存在", null);
        }
        String card = p.getOrDefault("bankCardNo", p.getOrDefault("bankAccountNo", ""));
        String name = p.getOrDefault("bankAccountName", p.getOrDefault("ban", ""));
        if (!card.matches("\\d{16,19}")) {
            return result("01", "银行卡号有误", null);
        }
        if (!name.isEmpty() && !name.equals(u.info.get("IDUN"))) {
            return result("01", "开户名须与实名一致", null);
        }
        u.info.put("bcn", card);
        if (p.get("bankCode") != null) {
            u.info.put("bc", p.get("bankCode"));
        }
        u.info.put("debitStatus", D_CHANGED);
        return result("00", "换卡成功", null);
    }

    private Object creditAuth(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        String card = p.getOrDefault("bankCardNo", "");
        if (u == null || !card.matches("\\d{16,19}")) {
            return result("01", "信用卡号有误", null);
        }
        u.info.put("creditCard", card);
        u.info.put("creditStatus", "VALDTING");
        return result("00", "信用卡认证已提交", null);
    }

    private Object creditPass(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null || !p.getOrDefault("bankPhoneNo", "").matches("1\\d{10}")) {
            return result("01", "预留手机号有误", null);
        }
        u.info.put("creditCard", p.getOrDefault("bankCardNo", ""));
        u.info.put("creditPhone", p.get("bankPhoneNo"));
        return result("00", "验证码已发送", null);
    }

    /** The bank's check: the card and phone given at creditPass; the limit rises with it. */
    private Object confirmCredit(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null || !p.getOrDefault("bankPhoneNo", "").equals(u.info.get("creditPhone"))
                || !p.getOrDefault("bankCardNo", "").equals(u.info.get("creditCard"))) {
            return result("01", "信用卡信息与预留信息不一致", null);
        }
        u.info.put("creditStatus", "SUCC");
        u.info.put("limit", CREDIT_LIMIT);
        return result("00", "认证成功", new JSONObject().put("icLimit", CREDIT_LIMIT));
    }

    /**
     * The limit and the two ways to raise it: face check (verifaceInfo SUCC or UNVALDT) and credit
     * card (creditStatus UNVALDT / SUCC with creditCheckInfo FIRST after creditAuth, SUCC after
     * confirmCredit).
     */
    private Object raiseInfo(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("01", "商户不存在", null);
        }
        boolean face = "Y".equals(u.info.get("face"));
        String credit = u.info.getOrDefault("creditStatus", "INIT");
        boolean creditOk = "SUCC".equals(credit);
        return result("00", "成功", new JSONObject().put("amountLimit", limit(u))
                .put("creditStatus", "INIT".equals(credit) ? "UNVALDT" : "SUCC")
                .put("creditCheckInfo", creditOk ? "SUCC" : "VALDTING".equals(credit) ? "FIRST" : "")
                .put("verifaceInfo", face ? "SUCC" : "UNVALDT").put("isVeriface", "true")
                .put("context", "刷脸认证，额度提升至" + FACE_LIMIT + "元|信用卡认证，额度提升至" + CREDIT_LIMIT + "元")
                .put("bankAccountName", u.info.getOrDefault("IDUN", "")).put("bankCardNo", mask(u.info.getOrDefault("bcn", "")))
                .put("bankCode", u.info.getOrDefault("bc", "")).put("faceLimit", FACE_LIMIT).put("icLimit", CREDIT_LIMIT)
                .put("magNoCheckLimit", BASE_LIMIT).put("magCheckLimit", BASE_LIMIT));
    }

    /** The liveness package must hold a target face image; then the face counts as the merchant's. */
    private Object pairVerification(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("01", "商户不存在", null);
        }
        if (u.info.containsKey("faceTries") && Integer.parseInt(u.info.get("faceTries")) >= 3) {
            return result("01", "今日认证次数已达上限", null);
        }
        u.info.put("faceTries", String.valueOf(Integer.parseInt(u.info.getOrDefault("faceTries", "0")) + 1));
        String pkg = p.getOrDefault("query_image_package", "");
        boolean face = false;
        try {
            JSONObject json = new JSONObject(new String(java.util.Base64.getDecoder().decode(pkg), "UTF-8"));
            face = json.getJSONObject("target").getJSONArray("jpeg_list").getString(0).length() > 0;
        } catch (Exception e) {
            face = false;
        }
        if (face) {
            u.info.put("face", "Y");
            if (Long.parseLong(limit(u)) < Long.parseLong(FACE_LIMIT)) {
                u.info.put("limit", FACE_LIMIT);
            }
        }
        return result("00", "成功", new JSONObject().put("pair_verify_result", face ? "0" : "1"));
    }

    private Object regCode(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        String code = p.getOrDefault("rc", "");
        if (u == null) {
            return result("01", "登录已失效", null);
        }
        if (!code.matches("[A-Za-z0-9]{6}")) {
            return result("01", "注册码格式不正确", null);
        }
        if (!code.equals(u.info.get("activationCode"))) {
            return result("01", "激活码不正确", null);
        }
        u.info.put("regCode", code);
        return result("00", "认证成功", null);
    }

    /** A photo sent as a file part: "file:NAME:LENGTH" with some bytes. */
    private static boolean photo(Map<String, String> p, String key) {
        String v = p.getOrDefault(key, "");
        return v.startsWith("file:") && !v.endsWith(":0");
    }

    private Object uploadCredit(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("01", "商户不存在", null);
        }
        if (!photo(p, "creditImgPath")) {
            return result("01", "请上传信用卡正面照片", null);
        }
        u.info.put("creditPhoto", p.get("creditImgPath"));
        u.info.put("creditStatus", "VALDTING");
        return result("00", "照片上传成功", null);
    }

    private Object uploadRegist(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("01", "商户不存在", null);
        }
        for (String k : new String[] { "IDF", "IDB", "IDH" }) {
            if (!photo(p, k)) {
                return result("01", "证件照片不全", null);
            }
        }
        u.info.put("idPhotos", "Y");
        return result("00", "证件照片已提交，请等待审核", null);
    }

    /** 03: no application yet; 01: under review; E0: the phone is not known. */
    private Object limitApplyState(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null || p.getOrDefault("phoneMAC", "").isEmpty()) {
            return "E0";
        }
        return u.info.getOrDefault("limitApply", "03");
    }

    private Object limitApply(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null || p.getOrDefault("phoneMAC", "").isEmpty()) {
            return "E0";
        }
        if (!photo(p, "cardFront") || !photo(p, "cardBack") || !photo(p, "cardHolder")) {
            return "E2";
        }
        u.info.put("limitApply", "01");
        return "00";
    }

    /** The receipt photo of one of the merchant's sales. */
    private Object receiptPhoto(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        Ledger.Txn x = ledger.txnByRrn(p.getOrDefault("externalId", ""));
        if (u == null || x == null || !x.user.equals(u.name)) {
            return error("825", "订单不存在");
        }
        if (!photo(p, "pic")) {
            return new JSONObject().put("msg", "照片为空").toString();
        }
        synchronized (this) {
            receipts.add(x.rrn);
        }
        return new JSONObject().put("msg", "SUCCESS").toString();
    }

    // ---- I: the WeChat pay QR code ----

    private Object qrCodeInfo(Map<String, String> p) throws Exception {
        Ledger.User u = user(p);
        if (u == null) {
            return result("E0", "登录已失效", null);
        }
        String c = u.info.getOrDefault("customerNo", u.name);
        return result("00", "成功", new JSONObject().put("codePath", "https://app.paygate.example/mes/qrCode/img?c=" + c)
                .put("introducePath", "").put("updateFlag", "N"));
    }

    private Object qrCodeImage(Map<String, String> p) throws Exception {
        if (p.getOrDefault("c", "").isEmpty()) {
            return null;
        }
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(
                "https://pay.paygate.example/wxpay?merchant=" + p.get("c"), com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(240, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        return png.toByteArray();
    }
}
