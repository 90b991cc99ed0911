package com.jalsafen.zyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.PartCegPaths;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.zyt.okhttp.responseBean.LoginBean;
import com.jalsafen.zyt.util.IdCardUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules that registration, login, HQB and the self-service withdrawal rest on, through the app's own client classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CegRulesTest {
    private StubServer server;

    @Before
    public void start() {
        server = StubServer.start();
        server.pointAppHere();
    }

    @After
    public void stop() {
        server.stop();
        HttpUtil.serverBase = null;
    }

    private static String post(String path, String... kv) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return HttpUtil.post(p, "", "https://app.service.example" + path);
    }

    private LoginBean register(String phone, String password) throws Exception {
        JsonResponseParser.parseVerifyCode(post("/mes/murc/svc", "pn", phone));
        JsonResponseParser.checkResult(post("/mes/murc/checkInfo", "pn", phone, "IDUN", "张三", "IDN", "11010519491231002X", "IDA", "北京市", "cn", "张三商行"));
        HttpRequest complete = new HttpRequest("https://app.service.example/mes/murc/complete", "android");
        List<HttpRequest.NameValuePair> form = new ArrayList<HttpRequest.NameValuePair>();
        form.add(complete.new NameValuePair("pn", phone));
        form.add(complete.new NameValuePair("lp", password));
        form.add(complete.new NameValuePair("bcn", "6222020200112233446"));
        complete.setFormParams(form);
        File photo = File.createTempFile("idcard", ".jpg");
        Map<String, String> photos = new HashMap<String, String>();
        for (String name : new String[] { "IDF", "IDB", "IDH" }) {
            photos.put(name, photo.getPath());
        }
        complete.setIdPhotoParams(photos);
        JsonResponseParser.checkResult(complete.execute().body);
        return new Gson().fromJson(post("/mobilelr/login.json", "username", phone, "password", password), LoginBean.class);
    }

    @Test
    public void idCardNumbers() {
        assertTrue(IdCardUtils.isValidIdCard("11010519491231002X"));
        assertFalse(IdCardUtils.isValidIdCard("110105194912310021"));
        assertTrue(IdCardUtils.isValidIdCard("110105491231002"));
        assertFalse(IdCardUtils.isValidIdCard("110105194902300021"));
        assertFalse(IdCardUtils.isValidIdCard("abc"));
    }

    @Test
    public void loginNeedsTheRegisteredPassword() throws Exception {
        assertEquals("00", register("13900000001", "abc12345").resultCode);
        LoginBean wrong = new Gson().fromJson(post("/mobilelr/login.json", "username", "13900000001", "password", "abc12346"), LoginBean.class);
        assertEquals("01", wrong.resultCode);
        assertFalse(JsonResponseParser.isResultOk(post("/mes/murc/complete", "pn", "13900000002", "lp", "x1234567")));
    }

    @Test
    public void hqbKeepsTheBalanceAndRefusesPastTheLimits() throws Exception {
        LoginBean login = register("13900000003", "abc12345");
        Ledger.Terminal t = server.ledger().terminalFor("SN000003", "13900000003");
        server.ledger().record("SALE", "6222020200112233445", 50000, t, "000001");
        String cn = login.cn;
        assertEquals("ERROR", JsonResponseParser.parseProtocol(post("/customerapp/fund/tobuy", "customerNo", cn, "buyAmount", "100")).result);
        JsonResponseParser.parseProtocol(post("/customerapp/fund/open", "customerNo", cn));
        assertEquals("ERROR", JsonResponseParser.parseRollIn(post("/customerapp/fund/tobuy", "customerNo", cn, "buyAmount", "500.01")).result);
        assertEquals("SUCCESS", JsonResponseParser.parseRollIn(post("/customerapp/fund/tobuy", "customerNo", cn, "buyAmount", "300")).result);
        assertEquals("200.00", JsonResponseParser.parseGetBuy(post("/customerapp/fund/getbuyinfo", "customerNo", cn)).availableTransitBalance);
        assertEquals("ERROR", JsonResponseParser.parseRollOut(post("/customerapp/fund/tosell", "customerNo", cn, "sellAmount", "300.01")).result);
        assertEquals("SUCCESS", JsonResponseParser.parseRollOut(post("/customerapp/fund/tosell", "customerNo", cn, "sellAmount", "100")).result);
        String order = JsonResponseParser.parseRollinList(post("/customerapp/fund/getincomelist", "customerNo", cn)).orderList.get(0).orderCode;
        assertEquals("ERROR", JsonResponseParser.parseCancelOrder(post("/customerapp/fund/cancelorder", "customerNo", cn, "orderCode", order)).result);
        assertEquals("200.00", JsonResponseParser.parseHqbMainScreen(post("/customerapp/fund/getcustomerinfo", "customerNo", cn)).totalAmount);
    }

    @Test
    public void withdrawalLimitsAndUpdateOffers() throws Exception {
        LoginBean login = register("13900000004", "abc12345");
        Ledger.Terminal t = server.ledger().terminalFor("SN000004", "13900000004");
        server.ledger().record("SALE", "6222020200112233445", 200000, t, "000001");
        JsonResponseParser.parseZztxMain(post("/mes/scc/wdv", "lk", login.llk));
        assertEquals("5", JsonResponseParser.parseSendResult(post("/mes/scc/wdc", "lk", login.llk, "ta", "999")).state);
        assertEquals("6", JsonResponseParser.parseSendResult(post("/mes/scc/wdc", "lk", login.llk, "ta", "2000.01")).state);
        assertEquals("0", JsonResponseParser.parseSendResult(post("/mes/scc/wde", "lk", login.llk, "ta", "1500")).state);
        assertEquals(500.0, JsonResponseParser.parseZztxMain(post("/mes/scc/wdv", "lk", login.llk)).AvailableCash, 0.001);

        assertEquals(0, JsonResponseParser.parseAppUpdate(post("/customerapp/appversion/getVersion", "appVersion", "1.0")).updateType);
        PartCegPaths.latestVersion = "1.2";
        try {
            assertEquals(1, JsonResponseParser.parseAppUpdate(post("/customerapp/appversion/getVersion", "appVersion", "1.0")).updateType);
            PartCegPaths.oldestVersion = "1.1";
            assertEquals(2, JsonResponseParser.parseAppUpdate(post("/customerapp/appversion/getVersion", "appVersion", "1.0")).updateType);
        } finally {
            PartCegPaths.latestVersion = "1.0";
            PartCegPaths.oldestVersion = "1.0";
        }
    }
}
