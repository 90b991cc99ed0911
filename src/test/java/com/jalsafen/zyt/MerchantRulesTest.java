/*
 * Checks server rules and client parsing without screens. Every call goes through
 * MerchantServer.post, so the app's HttpUtil and JsonResponseParser handle the wire, while
 * ServerFixture's ledger supplies terminals and sales. Each test registers its own phone number,
 * so ledger entries do not collide. The test that changes the static MerchantPaths versions
 * restores them in finally, because later tests read them too.
 */
package com.jalsafen.zyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.MerchantPaths;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.api.Md5Utils;
import com.jalsafen.zyt.okhttp.responseBean.LoginBean;
import com.jalsafen.zyt.util.IdCardUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Rules that registration, login, HQB and the self-service withdrawal rest on, through the app's own client classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MerchantRulesTest {
    /**
     * A new fixture for each test method.
     */
    @Rule
    public final ServerFixture server = new ServerFixture();

    @Test
    public void idCardNumbers() {
        // An 18-character number ending in an X check letter passes; changing only its last
        // character fails. A 15-character number is accepted. A date part no calendar has, or
        // letters, fail.
        assertTrue(IdCardUtils.isValidIdCard("11010519491231002X"));
        assertFalse(IdCardUtils.isValidIdCard("110105194912310021"));
        assertTrue(IdCardUtils.isValidIdCard("110105491231002"));
        assertFalse(IdCardUtils.isValidIdCard("110105194902300021"));
        assertFalse(IdCardUtils.isValidIdCard("abc"));
    }

    @Test
    public void loginNeedsTheRegisteredPassword() throws Exception {
        // Registration answers 00; a password differing in its last character gets 01 at login.
        assertEquals("00", MerchantServer.register("13900000001", "abc12345").resultCode);
        LoginBean wrong = new Gson().fromJson(MerchantServer.post("/mobilelr/login.json", "username", "13900000001", "password", "abc12346"), LoginBean.class);
        assertEquals("01", wrong.resultCode);
        // Completing a registration for a number that never went through the earlier steps is not
        // a result-OK reply.
        assertFalse(JsonResponseParser.isResultOk(MerchantServer.post("/mes/murc/complete", "pn", "13900000002", "lp", "x1234567")));
    }

    @Test
    public void hqbKeepsTheBalanceAndRefusesPastTheLimits() throws Exception {
        LoginBean login = MerchantServer.register("13900000003", "abc12345");
        Ledger.Terminal t = server.ledger().terminalFor("SN000003", "13900000003");
        // 50000 in hundredths is 500.00. Buying before the fund is opened fails, 500.01 exceeds
        // the balance, and 300 succeeds.
        server.ledger().record("SALE", "6222020200112233445", 50000, t, "000001");
        String cn = login.cn;
        assertEquals("ERROR", JsonResponseParser.parseProtocol(MerchantServer.post("/customerapp/fund/tobuy", "customerNo", cn, "buyAmount", "100")).result);
        JsonResponseParser.parseProtocol(MerchantServer.post("/customerapp/fund/open", "customerNo", cn));
        assertEquals("ERROR", JsonResponseParser.parseRollIn(MerchantServer.post("/customerapp/fund/tobuy", "customerNo", cn, "buyAmount", "500.01")).result);
        assertEquals("SUCCESS", JsonResponseParser.parseRollIn(MerchantServer.post("/customerapp/fund/tobuy", "customerNo", cn, "buyAmount", "300")).result);
        // 500.00 less the 300 bought leaves 200.00 still available.
        assertEquals("200.00", JsonResponseParser.parseGetBuy(MerchantServer.post("/customerapp/fund/getbuyinfo", "customerNo", cn)).availableTransitBalance);
        // Only the 300 bought can be sold: 300.01 is refused and 100 goes through, leaving a total
        // of 200.00.
        assertEquals("ERROR", JsonResponseParser.parseRollOut(MerchantServer.post("/customerapp/fund/tosell", "customerNo", cn, "sellAmount", "300.01")).result);
        assertEquals("SUCCESS", JsonResponseParser.parseRollOut(MerchantServer.post("/customerapp/fund/tosell", "customerNo", cn, "sellAmount", "100")).result);
        String order = JsonResponseParser.parseRollinList(MerchantServer.post("/customerapp/fund/getincomelist", "customerNo", cn)).orderList.get(0).orderCode;
        // The test expects cancelling the first order of the income list to fail, with the total
        // unchanged.
        assertEquals("ERROR", JsonResponseParser.parseCancelOrder(MerchantServer.post("/customerapp/fund/cancelorder", "customerNo", cn, "orderCode", order)).result);
        assertEquals("200.00", JsonResponseParser.parseHqbMainScreen(MerchantServer.post("/customerapp/fund/getcustomerinfo", "customerNo", cn)).totalAmount);
    }

    @Test
    public void withdrawalLimitsAndUpdateOffers() throws Exception {
        LoginBean login = MerchantServer.register("13900000004", "abc12345");
        Ledger.Terminal t = server.ledger().terminalFor("SN000004", "13900000004");
        // 200000 is 2000.00. wdc with ta 999 gets state 5 and with 2000.01 gets state 6; wde for
        // 1500 gets state 0, and 500 remains as AvailableCash.
        server.ledger().record("SALE", "6222020200112233445", 200000, t, "000001");
        JsonResponseParser.parseZztxMain(MerchantServer.post("/mes/scc/wdv", "lk", login.llk));
        assertEquals("5", JsonResponseParser.parseSendResult(MerchantServer.post("/mes/scc/wdc", "lk", login.llk, "ta", "999")).state);
        assertEquals("6", JsonResponseParser.parseSendResult(MerchantServer.post("/mes/scc/wdc", "lk", login.llk, "ta", "2000.01")).state);
        assertEquals("0", JsonResponseParser.parseSendResult(MerchantServer.post("/mes/scc/wde", "lk", login.llk, "ta", "1500")).state);
        assertEquals(500.0, JsonResponseParser.parseZztxMain(MerchantServer.post("/mes/scc/wdv", "lk", login.llk)).AvailableCash, 0.001);

        // With latestVersion and oldestVersion both at 1.0, a 1.0 app gets updateType 0. Raising
        // latest to 1.2 gives 1, and raising oldest above 1.0 as well gives 2.
        assertEquals(0, JsonResponseParser.parseAppUpdate(MerchantServer.post("/customerapp/appversion/getVersion", "appVersion", "1.0")).updateType);
        MerchantPaths.latestVersion = "1.2";
        try {
            assertEquals(1, JsonResponseParser.parseAppUpdate(MerchantServer.post("/customerapp/appversion/getVersion", "appVersion", "1.0")).updateType);
            MerchantPaths.oldestVersion = "1.1";
            assertEquals(2, JsonResponseParser.parseAppUpdate(MerchantServer.post("/customerapp/appversion/getVersion", "appVersion", "1.0")).updateType);
        } finally {
            // Put back to the 1.0 values the first assertion ran with, even when an assertion
            // fails.
            MerchantPaths.latestVersion = "1.0";
            MerchantPaths.oldestVersion = "1.0";
        }
    }

    @Test
    public void anAnswerForAScreenThatLetItsHandlerGoIsDropped() {
        // Both calls pass a null handler; the test passes if neither throws.
        com.jalsafen.zyt.util.MessageSender.send((android.os.Handler) null, 290, new Object());
        com.jalsafen.zyt.util.MessageSender.sendMessage((android.os.Handler) null, 200);
    }

    @Test
    public void aTimedOutLoginIsAnsweredE0AndAFoundUserNameLogsIn() throws Exception {
        LoginBean login = MerchantServer.register("13900000005", "abc12345");
        // After expire, a request with this user's llk is answered E0, which parseTransErrMsgs
        // raises as a WSError with that message.
        MerchantPaths.of(server.stub()).expire("13900000005");
        try {
            JsonResponseParser.parseTransErrMsgs(MerchantServer.post("/mes/emc/c", "lk", login.llk));
            fail();
        } catch (com.jalsafen.utils.http.WSError e) {
            assertEquals("E0", e.getMessage());
        }
        // Step 1 matches the identity and bank card given at registration and returns, in
        // returnMsg, the checkKey that steps 2 to 4 carry.
        String checkKey = new org.json.JSONObject(MerchantServer.post("/customerapp/findusernamestep1", "legalPerson", "张三",
                "customerIdentityNo", "11010519491231002X", "bankAccountNo", "6222020200112233446")).getString("returnMsg");
        MerchantServer.post("/customerapp/findusernamestep2", "checkKey", checkKey, "tel", "13700000005");
        // The code that step 3 needs is the text after the last 为 in the newest SMS of the outbox.
        String sms = MerchantPaths.of(server.stub()).smsOutbox.get(MerchantPaths.of(server.stub()).smsOutbox.size() - 1);
        MerchantServer.post("/customerapp/findusernamestep3", "checkKey", checkKey, "tel", "13700000005", "code", sms.substring(sms.lastIndexOf('为') + 1));
        // Step 4 takes the password already MD5 hex encoded, while the login below posts it plain.
        MerchantServer.post("/customerapp/findusernamestep4", "checkKey", checkKey, "password", Md5Utils.toHexString("new12345"));
        // The number given in steps 2 and 3 is now the user name.
        assertEquals("00", new Gson().fromJson(MerchantServer.post("/mobilelr/login.json", "username", "13700000005", "password", "new12345"), LoginBean.class).resultCode);
        // 我的 shows the merchant's new number
        assertEquals("13700000005", JsonResponseParser.parseMainScreen(MerchantServer.post("/mes/user/getindexinfo", "customerNo", login.cn)).phoneNumber);
    }
}
