/*
 * Stand-in back end, not part of any SDK: the HTTP paths of the accounts and home screens,
 * the credit-card repayment and mobile recharge lists and HQB savings, worked on the Ledger.
 *
 * Accounts: a merchant registers with the phone number that got an SMS code (svc, checkInfo,
 * complete); the number is its login name. Passwords are kept as the MD5 hex that the app's own
 * CommonUtils.encryptPassword gives (login sends the clear text, the password screens send that
 * form). A merchant has a customer number; screens name the merchant by it ("customerNo", "cn",
 * "user_no") or by the session ("lk"/"loginKey").
 * Money: a merchant's transit balance is what its card sales brought in (Ledger transactions),
 * less what went into HQB or was withdrawn, plus what came out of HQB.
 */
package com.jalsafen.stubserver;

import com.jalsafen.utils.client.api.Md5Utils;
import com.jalsafen.zyt.util.IdCardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MerchantPaths {

    /** The version the server offers and the oldest one it still lets run (getVersion). */
    public static volatile String latestVersion = "1.0";
    public static volatile String oldestVersion = "1.0";
    static final String SERVICE_PHONE = "4000000000";
    /** Self-service withdrawal: one withdrawal from 1000 to 50000 yuan, 50000 a day. */
    static final long WD_MIN = 100000, WD_MAX = 5000000, WD_DAY = 5000000;

    private final Ledger ledger;
    /** Text messages the server sent, newest last: "phone|text". */
    public final List<String> smsOutbox = new ArrayList<String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, Map<String, String>> checkedRegistrations = new HashMap<String, Map<String, String>>();
    private final Map<String, String> byCustomerNo = new HashMap<String, String>();
    /** Login names that replaced a user's name (find user name), to the user. */
    private final Map<String, String> aliases = new HashMap<String, String>();
    private final Map<String, Map<String, String>> findKeys = new HashMap<String, Map<String, String>>();
    private final Map<String, Set<String>> boundCards = new HashMap<String, Set<String>>();
    private final Map<String, Hqb> hqb = new HashMap<String, Hqb>();
    private final Map<String, List<long[]>> withdrawals = new HashMap<String, List<long[]>>();

    /** The user's withdrawals so far, each {time, amount in fen} (for the withdrawal lists, DeviceOrderPaths). */
    synchronized List<long[]> withdrawalsOf(String user) {
        return new ArrayList<long[]>(withdrawals.getOrDefault(user, new ArrayList<long[]>()));
    }
    /** How often each advertisement was reported as shown. */
    final Map<String, Integer> adImpressions = new HashMap<String, Integer>();
    /** The login keys handed to each user, so that its logins can time out (expire). */
    private final Map<String, List<String>> loginKeys = new HashMap<String, List<String>>();
    private int nextCustomer = 1;
    private int nextOrder = 1;

    static final class HqbOrder {
        final String code;
        final long amount;
        final long time;
        String status = "SUCCESS";

        HqbOrder(String code, long amount) {
            this.code = code;
            this.amount = amount;
            this.time = System.currentTimeMillis();
        }
    }

    static final class Hqb {
        boolean open;
        boolean auto;
        final List<HqbOrder> in = new ArrayList<HqbOrder>();
        final List<HqbOrder> out = new ArrayList<HqbOrder>();
        /** Profits paid, newest last: {time, cents}. */
        final List<long[]> profits = new ArrayList<long[]>();

        long invested() {
            long sum = 0;
            for (HqbOrder o : in) {
                sum += "REVOKED".equals(o.status) ? 0 : o.amount;
            }
            for (HqbOrder o : out) {
                sum -= o.amount;
            }
            for (long[] p : profits) {
                sum += p[1];
            }
            return sum;
        }
    }

    private MerchantPaths(Ledger ledger) {
        this.ledger = ledger;
    }

    private static final Map<StubServer, MerchantPaths> BY_SERVER = new java.util.WeakHashMap<StubServer, MerchantPaths>();

    /** The paths registered on s (tests read the SMS outbox and pay profits through it). */
    public static synchronized MerchantPaths of(StubServer s) {
        return BY_SERVER.get(s);
    }

    /** The paths working on this ledger (the ISO side texts through them). */
    static synchronized MerchantPaths of(Ledger l) {
        for (MerchantPaths p : BY_SERVER.values()) {
            if (p.ledger == l) {
                return p;
            }
        }
        return null;
    }

    static synchronized MerchantPaths register(StubServer s) {
        MerchantPaths p = new MerchantPaths(s.ledger());
        BY_SERVER.put(s, p);
        p.accounts(s);
        p.home(s);
        p.repayAndRecharge(s);
        p.savings(s);
        return p;
    }

    // ---------------------------------------------------------------- accounts

    private void accounts(StubServer s) {
        s.on("/mes/murc/svc", p -> {
            String phone = p.getOrDefault("pn", "");
            if (!phone.matches("1\\d{10}")) {
                return result("01", "手机号不正确", null);
            }
            String code = ledger.digits(6);
            synchronized (this) {
                smsCodes.put(phone, code);
                sms(phone, "您的验证码为" + code);
            }
            return result("00", "验证码已发送", new JSONObject().put("verifyCode", code));
        });
        s.on("/mes/murc/queryPro", p -> result("00", "成功", new JSONArray()
                .put(new JSONObject().put("pn", "标准商户").put("po", "A20160105001"))
                .put(new JSONObject().put("pn", "小微商户").put("po", "A20160105002"))));
        s.on("/mes/murc/checkInfo", p -> {
            String phone = p.getOrDefault("pn", "");
            synchronized (this) {
                if (!smsCodes.containsKey(phone)) {
                    return result("01", "请先验证手机号", null);
                }
                if (user(phone) != null) {
                    return result("01", "该手机号已注册", null);
                }
                if (!IdCardUtils.isValidIdCard(p.get("IDN"))) {
                    return result("01", "身份证号不正确", null);
                }
                checkedRegistrations.put(phone, new HashMap<String, String>(p));
            }
            return result("00", "校验通过", null);
        });
        s.on("/mes/rb/rbl", p -> {
            JSONArray banks = new JSONArray();
            Set<String> codes = new LinkedHashSet<String>();
            for (String[] b : BANKS) {
                if (codes.add(b[2])) {
                    banks.put(new JSONObject().put("bankName", b[1]).put("bankCode", b[2]));
                }
            }
            return result("00", "成功", banks);
        });
        s.on("/mes/murc/ct", p -> {
            JSONArray cities = new JSONArray();
            String pc = p.getOrDefault("pc", "");
            for (String name : new String[] { "市辖区", "第一市", "第二市" }) {
                cities.put(new JSONObject().put("code", pc + String.format("%02d", cities.length() + 1)).put("name", name));
            }
            return result("00", "成功", cities);
        });
        s.on("/mes/murc/abn", p -> {
            JSONArray branches = new JSONArray();
            String bank = p.getOrDefault("bc", "");
            String city = p.getOrDefault("cc", "");
            String word = p.getOrDefault("bn", "");
            for (String[] b : BANKS) {
                if (b[2].equals(bank)) {
                    for (String branch : new String[] { "营业部", "城东支行", "城西支行" }) {
                        String name = b[1] + branch;
                        if (name.contains(word) || branch.contains(word)) {
                            branches.put(new JSONObject().put("name", name).put("code", b[2] + city + branch.length())
                                    .put("clearingBankCode", b[2] + "0000"));
                        }
                    }
                    break;
                }
            }
            return result("00", "成功", branches);
        });
        s.on("/mes/murc/complete", p -> {
            String phone = p.getOrDefault("pn", "");
            String password = p.get("lp");
            Map<String, String> checked;
            synchronized (this) {
                checked = checkedRegistrations.get(phone);
            }
            if (checked == null) {
                return result("01", "请先完成商户信息校验", null);
            }
            if (password == null || password.isEmpty()) {
                return result("01", "请设置登录密码", null);
            }
            for (String photo : new String[] { "IDF", "IDB", "IDH" }) {
                if (!p.getOrDefault(photo, "").startsWith("file:")) {
                    return result("01", "请上传身份证照片", null);
                }
            }
            if (!ledger.register(phone, Md5Utils.toHexString(password))) {
                return result("01", "该手机号已注册", null);
            }
            Ledger.User u = ledger.user(phone);
            synchronized (this) {
                checkedRegistrations.remove(phone);
                u.info.putAll(checked);
                u.info.putAll(p);
                u.info.remove("lp");
                customerNo(u);
            }
            Ledger.Session session = ledger.login(phone, u.password);
            return result("00", "注册成功", session(u, session).put("cn", customerNo(u)));
        });
        s.on("login.json", p -> {
            Ledger.User u = user(p.get("username"));
            Ledger.Session session = u == null ? null : ledger.login(u.name, stored(u, p.get("password")));
            if (session == null) {
                return new JSONObject().put("resultCode", "01").put("resultMsg", "用户名或密码错误");
            }
            return session(u, session).put("resultCode", "00").put("resultMsg", "登录成功").put("cn", customerNo(u))
                    .put("ot", "MERCHANT");
        });
        s.on("/customerapp/user/findCustomerByUsernameNew", p -> {
            Ledger.User u = user(p.get("username"));
            if (u == null) {
                return new JSONObject().put("resultCode", "01").put("msg", "用户不存在");
            }
            return new JSONObject().put("resultCode", "00").put("bf", u.info.containsKey("ptl") ? "Y" : "N")
                    .put("ptl", u.info.getOrDefault("ptl", "N")).put("mc", u.info.getOrDefault("mc", "5311"))
                    .put("fullName", u.info.getOrDefault("cn", u.name)).put("shno", customerNo(u));
        });
        s.on("/mes/activity/checkoutActivity", p -> new JSONObject().put("resultCode", "00").put("isActCustomer", "N"));
        s.on("/mes/activity/userAttendActivity", p -> new JSONObject().put("resultCode", "01").put("resultMsg", "当前没有可参加的活动"));
        s.on("/mes/emc/c", p -> p.get("lk") != null && !p.get("lk").isEmpty() && ledger.session(p.get("lk")) == null
                ? new JSONObject().put("resultCode", "E0").put("resultMsg", "登录已失效")
                : result("00", "成功", new JSONArray()
                .put(new JSONObject().put("exceptionCode", "51").put("klbReqMsg", "余额不足"))
                .put(new JSONObject().put("exceptionCode", "55").put("klbReqMsg", "密码错误"))
                .put(new JSONObject().put("exceptionCode", "61").put("klbReqMsg", "超出金额限制"))));
        s.on("/mobilelr/logout.json", p -> {
            ledger.logout(p.get("lefutongLoginKey"));
            return new JSONObject().put("resultCode", "00").put("resultMsg", "已退出");
        });
        s.on("/mes/murc/findPWD", p -> {
            Ledger.User u = user(p.get("pn"));
            if (u == null) {
                return new JSONObject().put("resultCode", "01").put("resultMsg", "手机号未注册").put("result", "");
            }
            String fresh = ledger.hex(3).toLowerCase() + ledger.digits(2);
            u.password = Md5Utils.toHexString(fresh);
            sms(p.get("pn"), "您的新登录密码为" + fresh);
            return new JSONObject().put("resultCode", "00").put("resultMsg", "新密码已发送").put("result", "");
        });
        s.on("/customerapp/user/resetpassword", p -> {
            Ledger.User u = merchant(p);
            if (u == null) {
                return new JSONObject().put("errCode", "E0").put("errMsg", "登录已失效");
            }
            if (!u.password.equals(p.get("oldPassword"))) {
                return new JSONObject().put("errCode", "01").put("errMsg", "原密码错误");
            }
            u.password = p.get("newPassword");
            return new JSONObject().put("msg", "SUCCESS");
        });
        s.on("/customerapp/findusernamestep1", p -> {
            List<Ledger.User> found = new ArrayList<Ledger.User>();
            for (Ledger.User u : users()) {
                if (eq(u.info.get("IDUN"), p.get("legalPerson")) && eq(u.info.get("IDN"), p.get("customerIdentityNo"))
                        && eq(u.info.get("bcn"), p.get("bankAccountNo"))
                        && (!p.containsKey("posSn") || p.get("posSn").equals(u.info.get("posSn")))) {
                    found.add(u);
                }
            }
            if (found.isEmpty()) {
                return find("FALSE", "未找到符合条件的商户");
            }
            if (found.size() > 1) {
                return find("MULT", "请输入机具序列号");
            }
            String key = ledger.hex(8);
            Map<String, String> state = new HashMap<String, String>();
            state.put("user", found.get(0).name);
            synchronized (this) {
                findKeys.put(key, state);
            }
            return find("TRUE", key);
        });
        s.on("/customerapp/findusernamestep2", p -> {
            Map<String, String> state = findState(p.get("checkKey"));
            String tel = p.getOrDefault("tel", "");
            if (state == null) {
                return find("FALSE", "请重新验证身份");
            }
            if (!tel.matches("1\\d{10}") || (user(tel) != null && !state.get("user").equals(user(tel).name))) {
                return find("FALSE", "该手机号不可用");
            }
            String code = ledger.digits(6);
            state.put("tel", tel);
            state.put("code", code);
            sms(tel, "您的验证码为" + code);
            return find("TRUE", "验证码已发送");
        });
        s.on("/customerapp/findusernamestep3", p -> {
            Map<String, String> state = findState(p.get("checkKey"));
            if (state == null || !eq(state.get("tel"), p.get("tel")) || !eq(state.get("code"), p.get("code"))) {
                return find("FALSE", "验证码不正确");
            }
            state.put("verified", "Y");
            return find("TRUE", "验证通过");
        });
        s.on("/customerapp/findusernamestep4", p -> {
            Map<String, String> state = findState(p.get("checkKey"));
            if (state == null || !"Y".equals(state.get("verified"))) {
                return find("FALSE", "请先验证手机号");
            }
            Ledger.User u = ledger.user(state.get("user"));
            u.password = p.get("password");
            synchronized (this) {
                aliases.put(state.get("tel"), u.name);
                u.info.put("pn", state.get("tel")); // the merchant's phone number from now on
                findKeys.remove(p.get("checkKey"));
            }
            return find("TRUE", "设置成功");
        });
    }

    // ---------------------------------------------------------------- home screens

    private void home(StubServer s) {
        s.on("/mes/user/getindexinfo", p -> {
            Ledger.User u = merchant(p);
            if (u == null) {
                return new JSONObject().put("errCode", "E0").put("errMsg", "登录已失效，请重新登录");
            }
            String today = day(System.currentTimeMillis());
            long todayAmount = 0;
            int todayCount = 0;
            JSONArray orders = new JSONArray();
            for (Ledger.Txn x : ledger.txns(u.name)) {
                if ("SALE".equals(x.type)) {
                    if (day(x.time).equals(today) && "SUCCESS".equals(x.status)) {
                        todayAmount += x.amount;
                        todayCount++;
                    }
                    orders.put(new JSONObject().put("orderAmount", yuan(x.amount)).put("createTime", time(x.time))
                            .put("status", x.status));
                }
            }
            return new JSONObject().put("customerShortName", u.info.getOrDefault("cn", u.name)).put("customerNo", customerNo(u))
                    .put("unsettledAmount", yuan(transit(u))).put("transAmount", yuan(todayAmount))
                    .put("transNum", String.valueOf(todayCount)).put("settleInfo", "T+1 结算到尾号" + tail(u.info.get("bcn")))
                    .put("settleDate", today).put("accountStatus", "NORMAL").put("servicePhone", SERVICE_PHONE)
                    .put("phoneNo", u.info.getOrDefault("pn", u.name)).put("undoSign", String.valueOf(unsigned(u))).put("orderList", orders);
        });
        s.on("/customerapp/user/isSign", p -> {
            Ledger.User u = merchant(p);
            return new JSONObject().put("undoSign", u == null ? "0" : String.valueOf(unsigned(u)));
        });
        s.on("/customerapp/appversion/getVersion", p -> {
            String v = p.getOrDefault("appVersion", "");
            int flag = compareVersion(v, latestVersion) >= 0 ? 0 : compareVersion(v, oldestVersion) < 0 ? 2 : 1;
            return new JSONObject().put("flag", flag).put("updateUrl", flag == 0 ? "" : "/download/ttfzf-" + latestVersion + ".apk")
                    .put("description", flag == 0 ? "当前已是最新版本" : "新版本" + latestVersion);
        });
        s.on("/customerapp/user/getquestion", p -> {
            String word = p.getOrDefault("word", "");
            int length = parseInt(p.get("length"), 10);
            int after = parseInt(p.get("qId"), 0);
            JSONArray list = new JSONArray();
            for (int i = 0; i < QUESTIONS.length && list.length() < length; i++) {
                if (i + 1 > after && (QUESTIONS[i][0].contains(word) || QUESTIONS[i][1].contains(word))) {
                    list.put(new JSONObject().put("qId", String.valueOf(i + 1)).put("question", QUESTIONS[i][0])
                            .put("answer", QUESTIONS[i][1]));
                }
            }
            return new JSONObject().put("questionList", list);
        });
        s.on("/mes/scc/os", p -> {
            // No login key: not logged in yet; a key without a session: the login has expired.
            Ledger.User u = userBySession(p.get("lk"));
            boolean expired = u == null && p.get("lk") != null && !p.get("lk").isEmpty();
            return new JSONObject().put("resultCode", expired ? "E0" : "00")
                    .put("result", new JSONObject().put("flag", u != null && "Y".equals(u.info.get("wd")) ? "1" : "0"));
        });
        s.on("/mes/scc/wdv", p -> {
            Ledger.User u = userBySession(p.get("lk"));
            if (u == null) {
                return new JSONObject().put("resultCode", "E0").put("resultMsg", "登录已失效");
            }
            boolean opened = "Y".equals(u.info.get("wd"));
            u.info.put("wd", "Y");
            return result("00", "成功", new JSONObject().put("handlerCode", "0")
                    .put("handlerMeg", opened ? "已开通" : "开通成功")
                    .put("withdrawAccountInfoBean", new JSONObject().put("balance", money(transit(u)))
                            .put("withDrawBalance", money(transit(u))).put("remainBalance", money(WD_DAY - withdrawnToday(u)))
                            .put("customerName", u.info.getOrDefault("cn", u.name))
                            .put("todayTranSumAmount", money(withdrawnToday(u)))));
        });
        s.on("/mes/scc/wdc", p -> withdraw(userBySession(p.get("lk")), p.get("ta"), false));
        s.on("/mes/scc/wde", p -> withdraw(userBySession(p.get("lk")), p.get("ta"), true));
        s.on("/mes/qrCode/queryQrCodeInfo", p -> result("00", "成功", new JSONObject().put("codePath", "")
                .put("introducePath", "").put("updateFlag", "N")));
        // Fee change (UISubTools 申请费率修改): the categories a merchant may ask for (its own one in use);
        // a change asked for (/mes/cflv/crc, QueryAuthPaths keeps it as "fee", its categories as "feeMc") waits for its audit (INIT).
        s.on("/mes/cflv/amq", p -> {
            Ledger.User u = userBySession(p.get("lk"));
            if (u == null) {
                return new JSONObject().put("resultCode", "E0").put("resultMsg", "登录已失效");
            }
            JSONArray fees = new JSONArray();
            for (String[] f : FEES) {
                fees.put(new JSONObject().put("feeName", f[1]).put("mcc", f[0])
                        .put("isCustSuportFee", f[0].equals(u.info.getOrDefault("mc", "5311")) ? "Y" : "N"));
            }
            boolean asked = u.info.containsKey("fee");
            return new JSONObject().put("resultCode", "00").put("result", new JSONObject().put("handlerResult", "SUCCESS")
                    .put("feeRule", "SINGLE").put("agentMccBeans", fees).put("feeAuditBean", new JSONObject()
                            .put("auditStatus", asked ? "INIT" : "NONE").put("auditMeg", asked ? "审核中" : "")
                            .put("auditCount", asked ? 1 : 0)));
        });
        // WeChat and contactless pay (A13, A14) are open once the merchant's activation code was accepted
        // (/mes/regCode/rcc, QueryAuthPaths); until then "01", and the code issued to the merchant is texted to it
        s.on("/mes/regCode/cos", p -> {
            Ledger.User u = merchant(p);
            if (u == null) {
                return new JSONObject().put("resultCode", "E0").put("resultMsg", "登录已失效");
            }
            if (u.info.containsKey("regCode")) {
                return new JSONObject().put("resultCode", "00").put("resultMsg", "成功");
            }
            if (!u.info.containsKey("activationCode")) {
                u.info.put("activationCode", ledger.digits(6));
                sms(u.name, "您的支付激活码为" + u.info.get("activationCode"));
            }
            return new JSONObject().put("resultCode", "01").put("resultMsg", "未激活");
        });
        s.on("/customerapp/mc/countUnread", p -> new JSONObject().put("code", "0000").put("msg", "成功").put("content", "0"));
        s.on("/customerapp/mc/groupUnread", p -> {
            JSONArray groups = new JSONArray();
            for (String g : new String[] { "BROAD_CALL", "TTF_JS", "TTF_TE" }) {
                groups.put(new JSONObject().put("msgGroup", g).put("num", "0").put("dateTime", ""));
            }
            return new JSONObject().put("code", "0000").put("msg", "成功").put("content", groups);
        });
        s.on("/a", p -> {
            JSONArray ads = new JSONArray();
            for (int i = 1; i <= 2; i++) {
                ads.put(new JSONObject().put("url", "https://ads.paycenter.example/ads/" + i + ".png")
                        .put("cm", "https://ads.paycenter.example/ads/" + i + ".html").put("token", "ad" + i)
                        .put("pm", new JSONArray().put("https://ads.paycenter.example/ads/seen?ad=" + i)));
            }
            return ads;
        });
        s.on("/ads/1.png", p -> png(0xC0392B));
        s.on("/ads/2.png", p -> png(0x2E86C1));
        s.on("/ads/seen", p -> {
            synchronized (this) {
                adImpressions.merge(p.getOrDefault("ad", ""), 1, Integer::sum);
            }
            return "";
        });
        s.on("/customerapp/mc/register", p -> {
            // the message centre keeps the merchant's JPush registration id (what it would push to)
            Ledger.User u = merchant(p);
            if (u == null || p.getOrDefault("push_id", "").isEmpty()) {
                return new JSONObject().put("code", "1001").put("msg", "注册失败");
            }
            u.info.put("jpushId", p.get("push_id"));
            return new JSONObject().put("code", "0000").put("msg", "成功");
        });
        s.on("/customerapp/mc/unregister", p -> new JSONObject().put("code", "0000").put("msg", "成功"));
    }

    private JSONObject withdraw(Ledger.User u, String amountText, boolean execute) throws JSONException {
        String state;
        long amount = 0;
        try {
            amount = new BigDecimal(amountText).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            amount = -1;
        }
        if (u == null) {
            state = "1";
        } else if (!"Y".equals(u.info.get("wd"))) {
            state = "8";
        } else if (amount < WD_MIN || amount > WD_MAX) {
            state = "5";
        } else if (amount > transit(u)) {
            state = "6";
        } else if (withdrawnToday(u) + amount > WD_DAY) {
            state = "7";
        } else {
            state = "0";
        }
        long fee = amount > 0 ? Math.max(200, amount / 1000) : 0;
        if (execute && "0".equals(state)) {
            synchronized (this) {
                withdrawals.computeIfAbsent(u.name, k -> new ArrayList<long[]>())
                        .add(new long[] { System.currentTimeMillis(), amount });
            }
        }
        return result("00", "成功", new JSONObject().put("handlerCode", state)
                .put("handlerMeg", "0".equals(state) ? (execute ? "提现成功" : "可以提现") : "不能提现")
                .put("bankAccountNo", u == null ? "" : u.info.getOrDefault("bcn", "")).put("transAmount", money(amount))
                .put("daywdrAmount", money(u == null ? 0 : WD_DAY - withdrawnToday(u)))
                .put("bankAccountName", u == null ? "" : u.info.getOrDefault("IDUN", "")).put("hours", "2")
                .put("transFee", money(fee)).put("factAmount", money(amount - fee)));
    }

    // ---------------------------------------------------------------- repayment, recharge

    private void repayAndRecharge(StubServer s) {
        s.on("/customerapp/bankCard/bankCardNoCheck", p -> {
            Ledger.User u = userByOperator(p.get("operatorCode"));
            u = u != null ? u : merchant(p);
            String pan = p.getOrDefault("bankCardNo", "");
            if (u == null) {
                return new JSONObject().put("success", false).put("reason", "登录已失效，请重新登录");
            }
            if (!pan.matches("\\d{13,19}") || !luhn(pan)) {
                return new JSONObject().put("success", false).put("reason", "卡号不正确");
            }
            String[] bank = bank(pan);
            Ledger.Card c = ledger.existingCard(pan);
            if (c == null) {
                c = ledger.card(pan, null);
                c.credit = true;
            }
            String answer = !c.credit ? "D" : bank == null ? "N" : "Y".equals(bank[3]) ? "YB" : "Y";
            if (answer.startsWith("Y")) {
                synchronized (this) {
                    boundCards.computeIfAbsent(u.name, k -> new LinkedHashSet<String>()).add(pan);
                }
            }
            return new JSONObject().put("success", true)
                    .put("busData", answer + "|" + (bank == null ? "" : bank[2]) + "|" + (bank == null ? "" : bank[1]));
        });
        s.on("/customerapp/payback/getCardBindding", p -> {
            Ledger.User u = merchant(p);
            JSONArray cards = new JSONArray();
            if (u != null) {
                for (String pan : cards(u)) {
                    String[] bank = bank(pan);
                    cards.put(new JSONObject().put("cardNo", pan).put("bankName", bank == null ? "银联卡" : bank[1]));
                }
            }
            return new JSONObject().put("success", u != null).put("result", cards);
        });
        s.on("/customerapp/cardBind/deleteCardBind", p -> {
            Ledger.User u = merchant(p);
            boolean removed;
            synchronized (this) {
                removed = u != null && boundCards.getOrDefault(u.name, new LinkedHashSet<String>()).remove(p.get("pan"));
            }
            return new JSONObject().put("success", removed).put("reason", removed ? "删除成功" : "该卡未绑定");
        });
        s.on("/customerapp/payback/getPayBackRecord", p -> {
            Ledger.User u = merchant(p);
            JSONArray list = new JSONArray();
            if (u != null) {
                for (Ledger.Txn x : ledger.txns(u.name)) {
                    if ("REPAY".equals(x.type) && eq(x.target, p.get("pan"))) {
                        list.put(new JSONObject().put("createTime", time(x.time)).put("payBackAmount", yuan(x.amount))
                                .put("status", "SUCCESS".equals(x.status) ? "SUCCESS" : "FAILED"));
                    }
                }
            }
            return new JSONObject().put("success", u != null).put("result", list);
        });
        s.on("/customerapp/payback/paybacklist", p -> {
            Ledger.User u = merchant(p);
            if (u == null) {
                return new JSONObject().put("errCode", "E0").put("errMsg", "登录已失效");
            }
            int length = parseInt(p.get("length"), 10);
            List<Ledger.Txn> repays = new ArrayList<Ledger.Txn>();
            for (Ledger.Txn x : ledger.txns(u.name)) {
                if ("REPAY".equals(x.type)) {
                    repays.add(0, x);
                }
            }
            JSONArray list = new JSONArray();
            boolean started = !p.containsKey("id");
            for (Ledger.Txn x : repays) {
                if (started && list.length() < length) {
                    list.put(new JSONObject().put("id", x.rrn).put("creditCardNo", x.target)
                            .put("paybackAmount", yuan(x.amount)).put("createTime", time(x.time))
                            .put("status", "SUCCESS".equals(x.status) ? "SUCCESS" : "FAILED"));
                }
                started |= x.rrn.equals(p.get("id"));
            }
            return new JSONObject().put("paybackList", list);
        });
        s.on("/customerapp/recharge/rechargeOrderQuery", p -> {
            Ledger.Terminal t = ledger.terminal(p.get("posCati"));
            JSONArray list = new JSONArray();
            if (t != null) {
                List<Ledger.Txn> txns = new ArrayList<Ledger.Txn>(ledger.txns(t.user));
                java.util.Collections.reverse(txns); // newest first
                for (Ledger.Txn x : txns) {
                    if ("RECHARGE".equals(x.type)) {
                        list.put(new JSONObject().put("phoneNo", x.target).put("rechargeAmount", yuan(x.amount))
                                .put("createTime", time(x.time)).put("chargeStatus", "SUCCESS".equals(x.status) ? "30" : "32"));
                    }
                }
            }
            return new JSONObject().put("success", t != null).put("result", list);
        });
    }

    private Set<String> cards(Ledger.User u) {
        synchronized (this) {
            Set<String> set = boundCards.computeIfAbsent(u.name, k -> new LinkedHashSet<String>());
            return new LinkedHashSet<String>(set);
        }
    }

    // ---------------------------------------------------------------- HQB savings

    private void savings(StubServer s) {
        s.on("/customerapp/fund/open", p -> {
            Hqb h = hqb(p);
            if (h == null) {
                return fundError("登录已失效，请重新登录");
            }
            h.open = true;
            return new JSONObject().put("result", "SUCCESS");
        });
        s.on("/customerapp/fund/getcustomerinfo", p -> {
            Ledger.User u = merchant(p);
            Hqb h = hqb(p);
            if (h == null || !h.open) {
                return new JSONObject().put("errCode", "123").put("errMsg", "尚未开通活期宝");
            }
            long yesterday = 0, week = 0, month = 0, total = 0;
            long now = System.currentTimeMillis();
            for (long[] pr : h.profits) {
                total += pr[1];
                week += now - pr[0] < 7 * 86400000L ? pr[1] : 0;
                month += now - pr[0] < 30 * 86400000L ? pr[1] : 0;
                yesterday = pr[1];
            }
            return new JSONObject().put("totalAmount", yuan(h.invested())).put("totalInterest", yuan(total))
                    .put("yestodayInterest", yuan(yesterday)).put("tenThousandToday", "0.6500")
                    .put("incomeThisWeek", yuan(week)).put("incomeThisMonth", yuan(month))
                    .put("availableTransitBalance", yuan(transit(u))).put("investAmount", yuan(h.invested()))
                    .put("earningsTime", earningsTime()).put("autoStatus", h.auto ? "ON" : "OFF");
        });
        s.on("/customerapp/fund/getautobuy", p -> {
            Hqb h = hqb(p);
            return h == null ? fundError("登录已失效，请重新登录")
                    : new JSONObject().put("result", "SUCCESS").put("autoStatus", h.auto ? "ON" : "OFF");
        });
        s.on("/customerapp/fund/setautobuy", p -> {
            Hqb h = hqb(p);
            if (h == null || !h.open) {
                return fundError("尚未开通活期宝");
            }
            h.auto = "ON".equals(p.get("autoStatus"));
            return new JSONObject().put("result", "SUCCESS");
        });
        s.on("/customerapp/fund/getbuyinfo", p -> {
            Ledger.User u = merchant(p);
            return u == null ? new JSONObject().put("errCode", "E0").put("errMsg", "登录已失效")
                    : new JSONObject().put("availableTransitBalance", yuan(transit(u))).put("earningsTime", earningsTime());
        });
        s.on("/customerapp/fund/getsellinfo", p -> {
            Hqb h = hqb(p);
            return h == null ? new JSONObject().put("errCode", "E0").put("errMsg", "登录已失效")
                    : new JSONObject().put("investAmount", yuan(h.invested())).put("accountTime", day(System.currentTimeMillis() + 86400000L));
        });
        s.on("/customerapp/fund/tobuy", p -> {
            Ledger.User u = merchant(p);
            Hqb h = hqb(p);
            long amount = cents(p.get("buyAmount"));
            if (h == null || !h.open) {
                return fundError("尚未开通活期宝");
            }
            if (amount <= 0) {
                return fundError("转入金额不正确");
            }
            synchronized (this) {
                if (amount > transit(u)) {
                    return fundError("转入金额超过可转入额度");
                }
                h.in.add(new HqbOrder("I" + String.format("%08d", nextOrder++), amount));
            }
            return new JSONObject().put("result", "SUCCESS");
        });
        s.on("/customerapp/fund/tosell", p -> {
            Hqb h = hqb(p);
            long amount = cents(p.get("sellAmount"));
            if (h == null || !h.open) {
                return fundError("尚未开通活期宝");
            }
            synchronized (this) {
                if (amount <= 0 || amount > h.invested()) {
                    return fundError("转出金额超过可转出金额");
                }
                HqbOrder o = new HqbOrder("O" + String.format("%08d", nextOrder++), amount);
                h.out.add(o);
            }
            return new JSONObject().put("result", "SUCCESS");
        });
        s.on("/customerapp/fund/cancelorder", p -> {
            Hqb h = hqb(p);
            synchronized (this) {
                HqbOrder o = h == null ? null : find(h.in, p.get("orderCode"));
                if (o == null || !"SUCCESS".equals(o.status)) {
                    return new JSONObject().put("result", "ERROR").put("reason", "该订单不能撤销");
                }
                if (h.invested() - o.amount < 0) {
                    return new JSONObject().put("result", "ERROR").put("reason", "已转出的金额不能撤销");
                }
                o.status = "REVOKED";
            }
            return new JSONObject().put("result", "SUCCESS");
        });
        s.on("/customerapp/fund/getincomelist", p -> {
            Hqb h = hqb(p);
            JSONArray list = new JSONArray();
            if (h != null) {
                for (HqbOrder o : page(h.in, p.get("orderCode"), parseInt(p.get("length"), 10))) {
                    list.put(new JSONObject().put("orderCode", o.code).put("createTime", time(o.time))
                            .put("amount", yuan(o.amount)).put("orderStatus", o.status)
                            .put("allowCancel", "SUCCESS".equals(o.status) && day(o.time).equals(day(System.currentTimeMillis())) ? "Y" : "N"));
                }
            }
            return new JSONObject().put("incomeList", list);
        });
        s.on("/customerapp/fund/getselllist", p -> {
            Hqb h = hqb(p);
            JSONArray list = new JSONArray();
            if (h != null) {
                for (HqbOrder o : page(h.out, p.get("sellOrderCode"), parseInt(p.get("length"), 10))) {
                    list.put(new JSONObject().put("orderCode", o.code).put("createTime", time(o.time))
                            .put("amount", yuan(o.amount)).put("orderStatus", o.status));
                }
            }
            return new JSONObject().put("sellList", list);
        });
        s.on("/customerapp/fund/userprofitlist", p -> {
            Hqb h = hqb(p);
            JSONArray list = new JSONArray();
            if (h != null) {
                String before = p.get("startDate");
                for (int i = h.profits.size() - 1; i >= 0 && list.length() < parseInt(p.get("length"), 10); i--) {
                    long[] pr = h.profits.get(i);
                    if (before == null || day(pr[0]).compareTo(before) < 0) {
                        list.put(new JSONObject().put("incomeDate", day(pr[0])).put("incomeAmount", yuan(pr[1])));
                    }
                }
            }
            return new JSONObject().put("userprofitlist", list);
        });
    }

    /** Pays a day's profit on each open HQB account (10000 yuan earn 0.65 a day); the start driver and tests call it. */
    public synchronized void payDailyProfit(long when) {
        for (Hqb h : hqb.values()) {
            long profit = h.invested() * 65 / 1000000;
            if (h.open && profit > 0) {
                h.profits.add(new long[] { when, profit });
            }
        }
    }

    private static List<HqbOrder> page(List<HqbOrder> orders, String after, int length) {
        List<HqbOrder> out = new ArrayList<HqbOrder>();
        boolean started = after == null || after.isEmpty();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (started && out.size() < length) {
                out.add(orders.get(i));
            }
            started |= orders.get(i).code.equals(after);
        }
        return out;
    }

    private static HqbOrder find(List<HqbOrder> orders, String code) {
        for (HqbOrder o : orders) {
            if (o.code.equals(code)) {
                return o;
            }
        }
        return null;
    }

    private synchronized Hqb hqb(Map<String, String> p) {
        Ledger.User u = merchant(p);
        return u == null ? null : hqb.computeIfAbsent(u.name, k -> new Hqb());
    }

    private static JSONObject fundError(String reason) throws JSONException {
        return new JSONObject().put("result", "ERROR").put("reason", reason);
    }

    private static String earningsTime() {
        return day(System.currentTimeMillis() + 86400000L);
    }

    // ---------------------------------------------------------------- merchants and money

    /** Card sales in, less HQB roll-ins and withdrawals, plus HQB roll-outs (cents). */
    synchronized long transit(Ledger.User u) {
        if (u == null) {
            return 0;
        }
        long sum = 0;
        for (Ledger.Txn x : ledger.txns(u.name)) {
            if ("SALE".equals(x.type) && "SUCCESS".equals(x.status)) {
                sum += x.amount;
            }
        }
        Hqb h = hqb.get(u.name);
        if (h != null) {
            for (HqbOrder o : h.in) {
                sum -= "REVOKED".equals(o.status) ? 0 : o.amount;
            }
            for (HqbOrder o : h.out) {
                sum += o.amount;
            }
        }
        for (long[] w : withdrawals.getOrDefault(u.name, new ArrayList<long[]>())) {
            sum -= w[1];
        }
        return sum;
    }

    private synchronized long withdrawnToday(Ledger.User u) {
        long sum = 0;
        for (long[] w : withdrawals.getOrDefault(u.name, new ArrayList<long[]>())) {
            sum += day(w[0]).equals(day(System.currentTimeMillis())) ? w[1] : 0;
        }
        return sum;
    }

    private int unsigned(Ledger.User u) {
        int n = 0;
        for (Ledger.Txn x : ledger.txns(u.name)) {
            n += "SALE".equals(x.type) && "SUCCESS".equals(x.status) && x.signature == null ? 1 : 0;
        }
        return n;
    }

    private synchronized String customerNo(Ledger.User u) {
        String no = u.info.get("customerNo");
        if (no == null) {
            no = String.format("8%011d", nextCustomer++);
            u.info.put("customerNo", no);
            byCustomerNo.put(no, u.name);
        }
        return no;
    }

    /** The user of a login name: its own name, or the phone number that replaced it. */
    private synchronized Ledger.User user(String name) {
        if (name == null) {
            return null;
        }
        Ledger.User u = ledger.user(aliases.getOrDefault(name, name));
        return u;
    }

    private synchronized Ledger.User userByCustomerNo(String no) {
        String name = no == null ? null : byCustomerNo.get(no);
        return name == null ? null : ledger.user(name);
    }

    /** The merchant a request names: by customer number, else by its session's login key. */
    /** The user's logins time out: its login keys are answered "E0" (login expired) from now on. */
    public synchronized void expire(String phone) {
        for (String key : loginKeys.getOrDefault(phone, new ArrayList<String>())) {
            ledger.logout(key);
        }
    }

    /** Merchant categories a fee change may ask for (the merchant's own one is marked as in use): mcc, name. */
    static final String[][] FEES = { { "5812", "餐娱类（1.25%）" }, { "5311", "标准类（0.60%）" }, { "5411", "民生类（0.38%）" } };

    private Ledger.User merchant(Map<String, String> p) {
        Ledger.User u = userByCustomerNo(p.get("customerNo"));
        if (u == null) {
            u = userBySession(p.get("lk"));
        }
        return u != null ? u : userBySession(p.get("loginKey"));
    }

    private Ledger.User userBySession(String loginKey) {
        Ledger.Session s = ledger.session(loginKey);
        return s == null ? null : ledger.user(s.user);
    }

    private synchronized Ledger.User userByOperator(String operatorCode) {
        for (Ledger.User u : users()) {
            if (operatorCode != null && operatorCode.equals(u.info.get("oc"))) {
                return u;
            }
        }
        return null;
    }

    private synchronized List<Ledger.User> users() {
        List<Ledger.User> out = new ArrayList<Ledger.User>();
        for (String name : byCustomerNo.values()) {
            out.add(ledger.user(name));
        }
        return out;
    }

    /** The password as kept for u: the encrypted form, or the clear text for a user added without one. */
    private static String stored(Ledger.User u, String clear) {
        String enc = clear == null ? null : Md5Utils.toHexString(clear);
        return u.password != null && u.password.equals(enc) ? enc : clear;
    }

    private JSONObject session(Ledger.User u, Ledger.Session s) throws JSONException {
        synchronized (this) {
            u.info.put("oc", s.operatorCode);
            loginKeys.computeIfAbsent(u.name, k -> new ArrayList<String>()).add(s.loginKey);
        }
        return new JSONObject().put("oc", s.operatorCode).put("ilk", s.loginKey).put("llk", s.loginKey)
                .put("mk", s.macKey).put("pk", NfcBackend.phoneKey(s)).put("bf", u.info.containsKey("ptl") ? "Y" : "N")
                .put("mc", u.info.getOrDefault("mc", "5311")).put("ptl", u.info.getOrDefault("ptl", "N"));
    }

    private synchronized Map<String, String> findState(String key) {
        return key == null ? null : findKeys.get(key);
    }

    synchronized void sms(String phone, String text) {
        smsOutbox.add(phone + "|" + text);
        System.out.println("[stub sms] " + phone + ": " + text);
    }

    // ---------------------------------------------------------------- small helpers

    /** BIN, bank name, bank code, Y for the big banks whose cards need the holder's ID. */
    static final String[][] BANKS = { { "622588", "招商银行", "0308", "N" }, { "622848", "中国农业银行", "0103", "Y" },
            { "621700", "中国建设银行", "0105", "Y" }, { "622202", "中国工商银行", "0102", "Y" },
            { "621661", "中国银行", "0104", "Y" }, { "622262", "交通银行", "0301", "N" },
            { "625809", "招商银行", "0308", "N" }, { "436742", "中国建设银行", "0105", "Y" } };

    /** A card of a big bank: its repayment needs the holder's ID number (bankCardNoCheck answers "YB"). */
    static boolean bigBank(String pan) {
        String[] b = bank(pan);
        return b != null && "Y".equals(b[3]);
    }

    private static String[] bank(String pan) {
        for (String[] b : BANKS) {
            if (pan.startsWith(b[0])) {
                return b;
            }
        }
        return null;
    }

    static final String[][] QUESTIONS = {
            { "如何绑定机具？", "在首页点击刷卡收款，按提示选择机具型号并连接后即可绑定。" },
            { "交易资金什么时候到账？", "交易资金在下一个工作日结算到您的结算银行卡。" },
            { "忘记登录密码怎么办？", "在登录页点击忘记密码，验证手机号后新密码将以短信发送给您。" },
            { "信用卡还款多久到账？", "还款成功后一般在两小时内到账，具体以发卡行为准。" },
            { "如何开通活期宝？", "在活期宝页面阅读并同意服务协议后即可开通。" } };

    private static JSONObject result(String code, String msg, Object result) throws JSONException {
        JSONObject o = new JSONObject().put("resultCode", code).put("resultMsg", msg);
        return result == null ? o : o.put("result", result);
    }

    private static JSONObject find(String key, String msg) throws JSONException {
        return new JSONObject().put("returnKey", key).put("returnMsg", msg);
    }

    /** A 64x32 picture of one colour, as a PNG file. */
    static byte[] png(int rgb) throws java.io.IOException {
        int w = 64, h = 32;
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z);
        d.write(raw.toByteArray());
        d.close();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] t = type.getBytes("US-ASCII");
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static long cents(String yuan) {
        try {
            return new BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String yuan(long cents) {
        return new BigDecimal(cents).movePointLeft(2).setScale(2).toPlainString();
    }

    private static double money(long cents) {
        return cents / 100.0;
    }

    private static String tail(String card) {
        return card == null || card.length() < 4 ? "" : card.substring(card.length() - 4);
    }

    private static String day(long t) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    private static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    /** Compares dotted version numbers: 1.0 < 1.0.1 < 1.2 < 2.0. */
    static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i].replaceAll("\\D", ""), 0) : 0;
            int q = i < y.length ? parseInt(y[i].replaceAll("\\D", ""), 0) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
