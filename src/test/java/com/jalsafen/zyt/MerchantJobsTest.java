/*
 * Runs short user jobs through the app's real screens under Robolectric against the ServerFixture
 * back end. Tests seed accounts with MerchantServer.register or the fixture's ledger and stubs.
 * loggedIn copies the session values into the static AppContext. A test then builds a screen and
 * clicks its views. settle lets request threads finish and delivers their messages to the main
 * looper before assertions check the next started activity, toasts, dialogs, views or the server's
 * state. next and classOf turn an activity's next started intent into the class it opens.
 */
package com.jalsafen.zyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.zyt.okhttp.responseBean.LoginBean;
import com.jalsafen.zyt.ui.UIHQBProfit;
import com.jalsafen.zyt.ui.UIHqbProtocol;
import com.jalsafen.zyt.ui.UIHqbRollIn;
import com.jalsafen.zyt.ui.UIHqbRollInSuccess;
import com.google.gson.Gson;
import com.jalsafen.zyt.ui.UIAppStart;
import com.jalsafen.zyt.ui.UIAppUpdate2;
import com.jalsafen.zyt.ui.UIHqbRollInSetUp;
import com.jalsafen.zyt.ui.UIChangeTransFree;
import com.jalsafen.zyt.ui.UIChgPwd;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.ui.UISubTools;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBAddOneCard;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.MRHistory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** One short run of each job of the accounts, repayment and recharge, and HQB screens, through the app's screens and the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class MerchantJobsTest {
    /**
     * A JUnit rule, so the fixture is set up around every test; tests reach its ledger() and
     * stub() to seed data or replace answers.
     */
    @Rule
    public final ServerFixture server = new ServerFixture();

    /** Lets the app's request threads answer and the main looper deliver their messages. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of a 30 ms real sleep plus 100 ms of looper time: about 0.9 s of wall time
        // and 3 s of simulated main-thread time.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(30);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Returns null when nothing was started or the intent has no explicit component, so a wrong or
     * missing screen shows up as a failed equality check.
     */
    private static Class<?> next(Activity a) {
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : classOf(i);
    }

    private static Class<?> classOf(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded is treated like no started screen.
            return null;
        }
    }

    /**
     * Registers the phone with password abc12345, then stores the customer number, operator code
     * and login key in AppContext; the same llk value fills both the login key and the long-term
     * key. A throwaway Activity serves as the Context.
     */
    private LoginBean loggedIn(String phone) throws Exception {
        LoginBean login = MerchantServer.register(phone, "abc12345");
        Activity app = Robolectric.buildActivity(Activity.class).get();
        AppContext.setCustomerNo(app, login.cn);
        AppContext.setLoginKey(app, login.llk);
        AppContext.setLtLoginKey(app, login.llk);
        AppContext.setOperatorCode(app, login.oc);
        return login;
    }

    @Test
    public void logInOpensTheHomeScreens() throws Exception {
        MerchantServer.register("13900000011", "abc12345");
        AppContext.setTfjDeviceUid(Robolectric.buildActivity(Activity.class).get(), "0123456789abcdef0123456789abcdef"); // as UIAppStart
        UILogin login = Robolectric.buildActivity(UILogin.class).setup().get();
        // On a fresh run the username field starts empty; after logout the test expects it to be
        // filled.
        assertEquals("", ((EditText) login.findViewById(R.id.login_username_et_001)).getText().toString());
        ((EditText) login.findViewById(R.id.login_username_et_001)).setText("13900000011");
        EditText pwd = (EditText) login.findViewById(R.id.login_pwd_et_001);
        pwd.requestFocus();
        Shadows.shadowOf(login).setCurrentFocus(pwd);
        pwd.setText("abc12345");
        login.findViewById(R.id.login_btn_001).performClick();
        settle();
        // A successful login opens UINavi.
        assertEquals(UINavi.class, next(login));
        assertEquals("13900000011", server.ledger().user("13900000011").name);
        // The company name is filled from the login answer.
        assertTrue(AppContext.getCompanyName().startsWith("8"));
        MessageSender.logout(login);
        UILogin again = Robolectric.buildActivity(UILogin.class).setup().get();
        assertEquals("13900000011", ((EditText) again.findViewById(R.id.login_username_et_001)).getText().toString());
        // The device uid stored before login is read back as the pm value after logout.
        assertEquals("0123456789abcdef0123456789abcdef", AppContext.getPmValue());
    }

    /** A download that fails (the server has no such file) says so, and Back leaves the update screen again. */
    @Test
    public void aFailedUpdateDownloadSaysSoAndBackLeaves() throws Exception {
        // Read storage permission is granted before the update screen is built.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The download URL names a file the server does not have, so the download fails.
        Intent in = new Intent().putExtra("isForce", false).putExtra("description", "").putExtra("URL", HttpUtil.serverBase + "/download/none.apk");
        UIAppUpdate2 update = Robolectric.buildActivity(UIAppUpdate2.class, in).setup().get();
        update.findViewById(R.id.update_btn).performClick();
        settle();
        // Expects the download-failure toast text.
        assertEquals("下载失败，请检查网络后重试", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        update.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(update.isFinishing());
    }

    /** A login answered with an empty body shows the parse error (the login thread does not die). */
    @Test
    public void anEmptyLoginReplyShowsAnError() throws Exception {
        // Only the login answer is replaced, with an empty body.
        server.stub().on("login.json", p -> "");
        UILogin login = Robolectric.buildActivity(UILogin.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_et_001)).setText("13900000012");
        ((EditText) login.findViewById(R.id.login_pwd_et_001)).setText("abc12345");
        login.findViewById(R.id.login_btn_001).performClick();
        settle();
        // Expects the parse-error toast rather than a crashed login thread.
        assertEquals(" 错误原因  :  解析错误 ！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A wrong old password is shown (the text the error table holds for the server's code) and the screen stays; the change logs out. */
    @Test
    public void aPasswordChangeLogsOutAndTheNewPasswordLogsIn() throws Exception {
        loggedIn("13900000015");
        AppContext.setLoginState(Robolectric.buildActivity(Activity.class).get(), true);
        // A fresh table maps the server's code "01" to the dialog text, so the expected message
        // comes from this table and not from the server.
        AppContext.paramMap = new java.util.HashMap<String, String>();
        AppContext.paramMap.put("01", "原密码错误");
        UIChgPwd chg = Robolectric.buildActivity(UIChgPwd.class).setup().get();
        ((EditText) chg.findViewById(R.id.chg_old_pwd_001)).setText("abc00000");
        ((EditText) chg.findViewById(R.id.chg_new_pwd_001)).setText("xyz67890");
        ((EditText) chg.findViewById(R.id.chg_again_pwd_001)).setText("xyz67890");
        chg.findViewById(R.id.chg_ok_001).performClick();
        settle();
        // The first attempt uses a wrong old password; the dialog shows the table text, the screen
        // stays open and the login flag stays set.
        assertEquals("原密码错误", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(chg.isFinishing());
        assertTrue(AppContext.isLsFlag());
        ((EditText) chg.findViewById(R.id.chg_old_pwd_001)).setText("abc12345");
        chg.findViewById(R.id.chg_ok_001).performClick();
        settle();
        // The second attempt uses the correct old password, which sends the user to UILogin and
        // clears the login flag.
        assertEquals(UILogin.class, next(chg));
        assertFalse(AppContext.isLsFlag());
        // Logging in directly with the new password returns result code "00".
        assertEquals("00", new Gson().fromJson(MerchantServer.post("/mobilelr/login.json", "username", "13900000015", "password", "xyz67890"), LoginBean.class).resultCode);
    }

    /** A logged-in start reads back the error texts the start before saved from /mes/emc/c. */
    @Test
    public void theNextStartReadsTheSavedErrorTexts() throws Exception {
        loggedIn("13900000016");
        AppContext.setLoginState(Robolectric.buildActivity(Activity.class).get(), true);
        // The first start runs with a logged-in state and saves the error texts it fetches.
        Robolectric.buildActivity(UIAppStart.class).create();
        settle();
        // Clearing the table means any value seen afterwards must come from the saved copy; the
        // second start is not settled, so the table is filled during create.
        AppContext.paramMap = null;
        Robolectric.buildActivity(UIAppStart.class).create();
        assertEquals("余额不足", AppContext.paramMap.get("51"));
    }

    @Test
    public void theToolsPageShowsItsToolsAndAsksForAFeeChange() throws Exception {
        loggedIn("13900000017");
        UISubTools tools = Robolectric.buildActivity(UISubTools.class).setup().get();
        // The fee-change tool is visible on the tools page, and clicking it opens
        // UIChangeTransFree.
        assertTrue(tools.findViewById(R.id.tool_change_trans_fee).isShown());
        tools.findViewById(R.id.tool_change_trans_fee).performClick();
        settle();
        assertEquals(UIChangeTransFree.class, next(tools));
    }

    @Test
    public void rollInRaisesTheSavings() throws Exception {
        LoginBean login = loggedIn("13900000012");
        // A sale of 80000 is recorded on the terminal for serial SN000012 before the savings
        // screens open.
        server.ledger().record("SALE", "6222020200112233446", 80000, server.ledger().terminalFor("SN000012", "13900000012"), "000001");
        UIHqbProtocol protocol = Robolectric.buildActivity(UIHqbProtocol.class).setup().get();
        ((android.widget.CheckBox) protocol.findViewById(R.id.hqb_open_checkbox)).setChecked(true);
        // With the protocol box ticked, confirming opens the profit screen.
        protocol.findViewById(R.id.hqb_open_ok).performClick();
        settle();
        assertEquals(UIHQBProfit.class, next(protocol));
        UIHQBProfit profit = Robolectric.buildActivity(UIHQBProfit.class).setup().get();
        settle();
        // The savings total starts at 0.00.
        assertEquals("0.00", ((TextView) profit.findViewById(R.id.hqb_sum_2)).getText().toString());
        Intent in = new Intent().putExtra("totalAmount", "800.00").putExtra("earningsTime", "2026-12-16").putExtra("autoStatus", "ON");
        UIHqbRollIn rollIn = Robolectric.buildActivity(UIHqbRollIn.class, in).setup().get();
        ((EditText) rollIn.findViewById(R.id.hqb_rollin_amount)).setText("300");
        // Rolling in 300 opens the success screen, and the server's customer info then reports a
        // total of 300.00.
        rollIn.findViewById(R.id.hqb_rollin_btn).performClick();
        settle();
        assertEquals(UIHqbRollInSuccess.class, next(rollIn));
        assertTrue(MerchantServer.post("/customerapp/fund/getcustomerinfo", "customerNo", login.cn).contains("\"totalAmount\":\"300.00\""));
    }

    /** Automatic roll-in switched, and the screen left before the answer: no dialog over the left screen. */
    @Test
    public void aRollInSwitchAnsweredAfterLeavingShowsNoDialog() throws Exception {
        LoginBean login = loggedIn("13900000018");
        // The fund is opened on the server first, so the roll-in switch screen has an account to
        // act on.
        MerchantServer.post("/customerapp/fund/open", "customerNo", login.cn);
        UIHqbRollInSetUp setUp = Robolectric.buildActivity(UIHqbRollInSetUp.class, new Intent().putExtra("autoStatus", "OFF")).setup().get();
        // Back is clicked right after the switch with no settle in between, so the answer arrives
        // after the screen has been left.
        setUp.findViewById(R.id.hqb_rollin_set_tv).performClick();
        setUp.findViewById(R.id.main_head_back).performClick();
        settle();
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAddedCardIsListedForRepayment() throws Exception {
        loggedIn("13900000013");
        // After a card is added the flow goes on to CCPBInputAmount; the main repayment screen
        // then lists a card ending in 9017.
        CCPBAddOneCard add = Robolectric.buildActivity(CCPBAddOneCard.class).setup().get();
        ((EditText) add.findViewById(R.id.ccno_input_et)).setText("6225880123456789017");
        add.findViewById(R.id.next_bt).performClick();
        settle();
        assertEquals(CCPBInputAmount.class, next(add));
        CCPBMain main = Robolectric.buildActivity(CCPBMain.class).setup().get();
        settle();
        TextView card = (TextView) main.findViewById(R.id.ccp_no_tv);
        assertTrue(card.getText().toString().endsWith("9017"));
    }

    /** A card delete that fails (a server error) takes its progress down. */
    @Test
    public void aFailedCardDeleteTakesItsProgressDown() throws Exception {
        loggedIn("13900000020");
        // The card list is stubbed with one card, and the delete call throws, which stands for the
        // server error.
        server.stub().on("/customerapp/payback/getCardBindding",
                p -> "{\"success\":true,\"result\":[{\"cardNo\":\"6225880123456789017\",\"bankName\":\"招商银行\"}]}");
        server.stub().on("/customerapp/cardBind/deleteCardBind", p -> {
            throw new IllegalStateException("server down");
        });
        CCPBMain main = Robolectric.buildActivity(CCPBMain.class).setup().get();
        settle();
        main.findViewById(R.id.deletecard_rl).performClick();
        // The delete is confirmed through the positive button of the alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The latest dialog, the delete's progress, must be closed after the failure.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** A confirmed card delete names the bound terminal (its terminal code, not the merchant number) in posCati. */
    @Test
    public void aCardDeleteNamesTheTerminal() throws Exception {
        loggedIn("13900000021");
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // The terminal code and the security code are given different values, so the test can tell
        // which one is sent as posCati.
        AppContext.setTerminalCode(app, "10000021");
        AppContext.setSecurityCode(app, "898100000000021");
        server.stub().on("/customerapp/payback/getCardBindding",
                p -> "{\"success\":true,\"result\":[{\"cardNo\":\"6225880123456789017\",\"bankName\":\"招商银行\"}]}");
        final String[] sent = { null };
        // The stub records the posCati value it receives and answers success.
        server.stub().on("/customerapp/cardBind/deleteCardBind", p -> {
            sent[0] = p.get("posCati");
            return "{\"success\":true}";
        });
        CCPBMain main = Robolectric.buildActivity(CCPBMain.class).setup().get();
        settle();
        main.findViewById(R.id.deletecard_rl).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("10000021", sent[0]);
    }

    /** A card list that failed to load (a server error) loads when the screen comes back. */
    @Test
    public void aCardListThatFailedLoadsOnReturn() throws Exception {
        loggedIn("13900000019");
        // A counter makes only the first card-list request fail; every later request returns one
        // card.
        final int[] asked = { 0 };
        server.stub().on("/customerapp/payback/getCardBindding", p -> {
            if (asked[0]++ == 0) {
                throw new IllegalStateException("server down");
            }
            return "{\"success\":true,\"result\":[{\"cardNo\":\"6225880123456789017\",\"bankName\":\"招商银行\"}]}";
        });
        org.robolectric.android.controller.ActivityController<CCPBMain> main = Robolectric.buildActivity(CCPBMain.class).setup();
        settle();
        // Pausing and resuming the screen requests the list again, which then succeeds and shows
        // one card row.
        main.pause().resume();
        settle();
        assertEquals(1, ((android.view.ViewGroup) main.get().findViewById(R.id.ccpoperate_ll)).getChildCount());
    }

    @Test
    public void aRechargeShowsInItsHistory() throws Exception {
        loggedIn("13900000014");
        // The terminal for serial SN000014 carries a recorded recharge of 5000, with a target
        // phone number set on the record.
        Ledger.Terminal t = server.ledger().terminalFor("SN000014", "13900000014");
        server.ledger().record("RECHARGE", "6222020200112233446", 5000, t, "000002").target = "13800138000";
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // The history screen runs with a bound device, this terminal's code, its shop code as the
        // security code and the iuas flag set.
        AppContext.setDeviceBound(app, true);
        AppContext.setTerminalCode(app, t.terminalCode);
        AppContext.setSecurityCode(app, t.shopCode);
        AppContext.setIuasFlag(app, true);
        MRHistory history = Robolectric.buildActivity(MRHistory.class).setup().get();
        settle();
        android.widget.ListView list = (android.widget.ListView) history.findViewById(R.id.mr_history_list);
        // The history list shows exactly the one recorded recharge.
        assertEquals(1, list.getAdapter().getCount());
    }
}
