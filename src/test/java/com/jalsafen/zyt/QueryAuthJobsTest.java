/*
 * Drives the app's query, notice, real-name, credit-card, raise-limit, message-centre and
 * background-service screens under Robolectric against a StubServer whose Ledger each test seeds
 * directly. Before each test a new server starts, the app is pointed at it, and a merchant is
 * logged in by writing the session key and customer number into AppContext, so screens find a
 * logged-in user without the login screen; after each test the server stops. Sales go straight
 * into the ledger through sale. The screens are then built, and until idles the main looper until
 * their asynchronous loads show. Some jobs are instead driven by calling the app's HTTP helpers
 * directly with the parameters the screens send.
 */
package com.jalsafen.zyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.ui.UIRzRealName;
import com.jalsafen.zyt.ui.UITransOrders;
import com.jalsafen.zyt.ui.msgcenter.UIMsgCenterJieSuan;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The query, notice, real-name and face-check jobs through their screens, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QueryAuthJobsTest {
    /**
     * One server per test, created in login and stopped in stop, so each test starts from a ledger
     * of its own.
     */
    private StubServer server;
    /**
     * The logged-in ledger user: tests seed its info map (bank code, debit status) and read back
     * what screens upload to it (creditStatus, phoneModel, pushId, jpushId).
     */
    private Ledger.User merchant;

    @Before
    public void login() {
        server = StubServer.start();
        // Must come after start and before any screen is built, so the app's requests reach this
        // server.
        server.pointAppHere();
        merchant = loginMerchant(server, "13800000017", "王小明", "11010519491231002X", "6222021234567890123");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A registered merchant logged in on the app: what the login screen leaves behind. */
    static Ledger.User loginMerchant(StubServer server, String phone, String name, String id, String card) {
        Ledger ledger = server.ledger();
        // Registered with a fixed password, which the login call below must repeat.
        ledger.register(phone, "pw");
        Ledger.User u = ledger.user(phone);
        // These info entries are the user's identity and settlement card in the ledger; the
        // settlement-card test expects the card it lists to end with the last four digits of bcn.
        u.info.put("IDUN", name);
        u.info.put("IDN", id);
        u.info.put("bcn", card);
        // The customer number is the phone with its first digit swapped for 8, so it keeps the
        // phone's length; it becomes AppContext's company name, which the message-centre calls
        // send as user_no.
        u.info.put("customerNo", "8" + phone.substring(1));
        // Login comes after the info is filled; its loginKey is the credential the screens and the
        // hand-built calls in these tests send.
        Ledger.Session s = ledger.login(phone, "pw");
        Context app = RuntimeEnvironment.getApplication();
        // The same key is stored as both last link key and current key, and the login flag is set,
        // which is the state these screens expect from a completed login.
        AppContext.setLastLinkKey(app, s.loginKey);
        AppContext.setLkValue(app, s.loginKey);
        AppContext.setCompanyName(app, u.info.get("customerNo"));
        AppContext.setLsFlag(app, true);
        return u;
    }

    /**
     * Records one SALE of the given cents on card pan straight into the ledger with trace as its
     * trace number; no screen is involved, so tests can seed history before opening a query
     * screen.
     */
    static void sale(StubServer server, Ledger.User u, String pan, long cents, String trace) {
        // The terminal serial is built from the user's name, so every sale by one user names the
        // same serial.
        Ledger.Terminal t = server.ledger().terminalFor("SN" + u.name, u.name);
        server.ledger().record("SALE", pan, cents, t, trace);
    }

    /**
     * Polls done up to 400 times, each round running pending main-looper tasks and then sleeping
     * 20 ms so the screens' background calls can finish; that allows about 8 seconds of real time
     * before failing.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop so a condition met on the last round still passes, and
        // a timeout fails the test instead of returning silently.
        assertTrue("screen did not get there", done.getAsBoolean());
    }

    /**
     * Counts data rows only: a ListView with header or footer views wraps its adapter in
     * HeaderViewListAdapter, whose count includes them, so the wrapped adapter is counted; a list
     * with no adapter yet gives 0, which keeps until polling.
     */
    static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        return a == null ? 0 : a.getCount();
    }

    @Test
    public void transactionListShowsTheMerchantsSales() throws Exception {
        // Two sales, 123.45 and 500.00; the list should show both, with the 500.00 one as its
        // first data row.
        sale(server, merchant, "6222021234567890123", 12345, "000011");
        sale(server, merchant, "6228480012345678", 50000, "000012");
        Activity a = Robolectric.setupActivity(UITransOrders.class);
        ListView list = a.findViewById(R.id.trans_order_list_listview);
        until(() -> rows(list) == 2);
        // getView goes through the outer adapter, so the position is offset by the header count to
        // reach the first data row.
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Everything but digits and dots is stripped, so currency signs or labels around the
        // figure don't affect the match.
        assertEquals("500.00", ((TextView) first.findViewById(R.id.trans_order_item_n_money)).getText().toString()
                .replaceAll("[^0-9.]", ""));
    }

    @Test
    public void totalsAddUpTodaysSales() throws Exception {
        // 12345 + 50000 cents = 62345, that is 623.45, which today's row should carry as its
        // total.
        sale(server, merchant, "6222021234567890123", 12345, "000031");
        sale(server, merchant, "6228480012345678", 50000, "000032");
        Activity a = Robolectric.setupActivity(com.jalsafen.zyt.ui.UITransSum.class);
        ListView list = a.findViewById(R.id.trans_sum_list_listview);
        // A single row is expected because both sales fall on the same day and are summed
        // together.
        until(() -> rows(list) == 1);
        View today = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertTrue(((TextView) today.findViewById(R.id.tsm_money_001)).getText().toString().contains("623.45"));
    }

    /** One sale's detail: an unsigned sale asks for its receipt photo, and the photo is uploaded (setsignpic). */
    @Test
    public void unsignedSaleDetailUploadsItsReceiptPhoto() throws Exception {
        sale(server, merchant, "6222021234567890123", 12345, "000051");
        // The ledger assigns the reference number; the only sale is at index 0, and its rrn opens
        // the detail screen as externalId.
        String ref = server.ledger().txns(merchant.name).get(0).rrn;
        Activity a = Robolectric.buildActivity(com.jalsafen.zyt.ui.UITransDetail.class,
                new android.content.Intent().putExtra("externalId", ref)).setup().get();
        TextView money = a.findViewById(R.id.td_money_001);
        // The upload button is checked only after the amount appears, since its visibility follows
        // the loaded sale.
        until(() -> money.getText().toString().contains("123.45"));
        View upload = a.findViewById(R.id.td_upload_btn_001);
        assertEquals(View.VISIBLE, upload.getVisibility());
        // The screen keeps its photo path in picPath and expects the answer under request code
        // 0x111; TPS_DIR is where it writes its compressed copy.
        photoTaken(a, "picPath", 0x111, com.jalsafen.app.AppPaths.TPS_DIR);
        // The button going INVISIBLE is the sign that the upload went through.
        until(() -> upload.getVisibility() == View.INVISIBLE);
    }

    /**
     * The camera's answer to the screen: a photo where the screen keeps its path (field), then OK for its request.
     * (The screens' photo folders, fixed when AppPaths loads, lie under the first test's storage, which this test's
     * FileProvider does not serve: so the answer comes without the camera being opened, and the folder the screen
     * writes its compressed copy to is made here, as the screen's camera thread would.)
     */
    static void photoTaken(Activity a, String field, int request, String folder) throws Exception {
        new java.io.File(folder).mkdirs();
        // The photo is a blank 64×48 ARGB bitmap compressed to JPEG at quality 90, named after the
        // field, in the app's cache directory.
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), field + ".jpg");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        // getDeclaredField looks only at the activity's own class, so the field must be declared
        // there, not inherited; it is private, hence setAccessible.
        java.lang.reflect.Field path = a.getClass().getDeclaredField(field);
        path.setAccessible(true);
        // The path is set before the result is delivered because onActivityResult takes the photo
        // from this field, not from the Intent.
        path.set(a, photo.getPath());
        // onActivityResult is protected and must be declared on the activity's class to be found
        // here; it is called with the request code, RESULT_OK and an empty Intent.
        java.lang.reflect.Method result = a.getClass().getDeclaredMethod("onActivityResult", int.class, int.class,
                android.content.Intent.class);
        result.setAccessible(true);
        result.invoke(a, request, Activity.RESULT_OK, new android.content.Intent());
    }

    /** Credit card verification's photo: sent without one it is refused; photographed, it is uploaded (uploadCredit). */
    @Test
    public void creditCardPhotoIsUploaded() throws Exception {
        Activity a = Robolectric.buildActivity(com.jalsafen.zyt.ui.UIRzXykTwo.class,
                new android.content.Intent().putExtra("pan", "6225880012345675")).setup().get();
        View send = a.findViewById(R.id.rz_xykrz_two_btn);
        // Tapping send before any photo must raise the toast asking for the card's front photo at
        // once, so the toast is read without waiting.
        send.performClick();
        assertEquals("请上传信用卡正面照片", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        android.widget.ImageView photo = a.findViewById(R.id.rz_xykrz_two_xykzm_ima);
        // The placeholder drawable is kept so the wait below sees the preview replaced; the
        // comparison is by reference, so any new Drawable object counts.
        android.graphics.drawable.Drawable none = photo.getDrawable();
        // photoPath and request 38400 are this screen's field and request code; its compressed
        // copy goes under XYKRZ_DIR.
        photoTaken(a, "photoPath", 38400, com.jalsafen.app.AppPaths.XYKRZ_DIR);
        until(() -> photo.getDrawable() != none);
        send.performClick();
        // The upload is asynchronous; success shows on the server side, where the user's
        // creditStatus becomes VALDTING.
        until(() -> "VALDTING".equals(merchant.info.get("creditStatus")));
    }

    /**
     * Background work: the VIP check follows the merchant's sales; the phone's details are uploaded once (the flag
     * UINavi reads); the push registration; an opened JPush notice opens its group.
     */
    @Test
    public void backgroundServicesReportToTheServerAndAnOpenedPushOpensItsGroup() throws Exception {
        // A 10,000.00 sale (1000000 cents) gives the VIP check something to find; handleIntent
        // runs the service synchronously on this thread.
        sale(server, merchant, "6222021234567890123", 1000000, "000041");
        Robolectric.buildIntentService(com.jalsafen.zyt.service.CheckVipService.class, new android.content.Intent())
                .create().handleIntent();
        assertTrue(AppContext.getVipContent().contains("优质商户"));
        Context app = RuntimeEnvironment.getApplication();
        AppContext.setTfjDeviceUid(app, "866123456789012");
        Robolectric.buildIntentService(com.jalsafen.zyt.service.DevStatcSrvc.class, new android.content.Intent())
                .create().handleIntent();
        // The server now holds this device's model, and AppContext's PIN flag records that the
        // upload happened.
        assertEquals(android.os.Build.MODEL, merchant.info.get("phoneModel"));
        assertTrue(AppContext.isPinInUse());
        AppContext.setXunName(app, "ttf13800000017");
        // The push name set just before is what the registration service sends; the server keeps
        // it as pushId.
        Robolectric.buildIntentService(com.jalsafen.zyt.service.XMPPRegistService.class, new android.content.Intent())
                .create().handleIntent();
        assertEquals("ttf13800000017", merchant.info.get("pushId"));
        // JPush handed the app its registration id (JpushRecver); the message centre keeps it as UISubMain registers it
        // (UISubMain posts on AppContext.ioExecutor, which an earlier test's onTerminate has shut down: the i-push run)
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cn.jpush.android.api.JPushInterface.getRegistrationID(app), AppContext.getJriValue());
        // The message-centre registration, built by hand with the three fields the screen sends:
        // customer number, push registration id and login key, which HttpUtil.post also receives
        // as its key argument.
        java.util.Map<String, String> reg = new java.util.HashMap<String, String>();
        reg.put("user_no", AppContext.getCompanyName());
        reg.put("push_id", AppContext.getJriValue());
        reg.put("loginKey", AppContext.getLkValue());
        // Code 0000 is the expected success answer, after which the ledger user holds the same id
        // as jpushId.
        assertEquals("0000", com.jalsafen.utils.client.api.JsonResponseParser.parseJPushRegister(
                com.jalsafen.utils.http.HttpUtil.post(reg, AppContext.getLkValue(), "https://msg.paycenter.example/customerapp/mc/register")).code);
        assertEquals(AppContext.getJriValue(), merchant.info.get("jpushId"));
        // An opened-notification broadcast, limited to this package by setPackage, whose extra
        // JSON names group TTF_JS; after idling, the next started activity must be the settlement
        // message centre.
        app.sendBroadcast(new android.content.Intent(cn.jpush.android.api.JPushInterface.ACTION_NOTIFICATION_OPENED)
                .setPackage(app.getPackageName()).putExtra(cn.jpush.android.api.JPushInterface.EXTRA_EXTRA, "{\"msgGroup\":\"TTF_JS\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UIMsgCenterJieSuan.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** WeChat pay (A13): a new merchant activates it first; a wrong code is refused, the one texted to it opens pay. */
    @Test
    public void weChatPayOpensOnceTheMerchantsTextedCodeIsAccepted() throws Exception {
        // The home screen is built for real, and its first-action handler is called with code A13
        // and an empty second argument.
        com.jalsafen.zyt.ui.UISubMain home = Robolectric.setupActivity(com.jalsafen.zyt.ui.UISubMain.class);
        home.onFirstAction("A13", "");
        // The check runs asynchronously; a merchant not yet activated is sent to the activation
        // screen.
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        android.content.Intent auth = shadowOf(home).getNextStartedActivity();
        assertEquals(com.jalsafen.zyt.ui.UIWXAuthentication.class.getName(), auth.getComponent().getClassName());
        // Built from the very Intent home started, so it gets whatever extras home put there.
        Activity a = Robolectric.buildActivity(com.jalsafen.zyt.ui.UIWXAuthentication.class, auth).setup().get();
        android.widget.EditText code = a.findViewById(R.id.nfc_authentication_edi);
        // A code that was never texted must be refused with the exact toast waited for below.
        code.setText("ABC123");
        a.findViewById(R.id.nfc_authentication_btn).performClick();
        until(() -> "01:激活码不正确".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The server's outbox of texts sent to the merchant; the last entry is the newest, and the
        // code is whatever follows its last '为' character.
        java.util.List<String> texts = com.jalsafen.stubserver.MerchantPaths.of(server).smsOutbox;
        String text = texts.get(texts.size() - 1);
        code.setText(text.substring(text.lastIndexOf('为') + 1));
        a.findViewById(R.id.nfc_authentication_btn).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(com.jalsafen.zyt.ui.UISharAndWXpay.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A second A13 now goes straight to the pay screen without activation, showing the
        // activation was kept.
        home.onFirstAction("A13", "");
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(com.jalsafen.zyt.ui.UISharAndWXpay.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Raising the limit: no application yet opens the request screen; once its photos are in it is under review. */
    @Test
    public void limitApplicationIsUnderReviewOnceItsPhotosAreIn() throws Exception {
        AppContext.setTfjDeviceUid(RuntimeEnvironment.getApplication(), "866123456789012");
        com.jalsafen.zyt.ui.common.IshuaFunc f = Robolectric.setupActivity(com.jalsafen.zyt.ui.common.IshuaFunc.class);
        // With no application on record, beginRaiseLimit opens the request screen.
        f.beginRaiseLimit();
        until(() -> shadowOf(f).peekNextStartedActivity() != null);
        android.content.Intent request = shadowOf(f).getNextStartedActivity();
        assertEquals(com.jalsafen.zyt.ui.common.RaiseLimitRequest.class.getName(), request.getComponent().getClassName());
        Activity r = Robolectric.buildActivity(com.jalsafen.zyt.ui.common.RaiseLimitRequest.class, request).setup().get();
        // The request screen opens on the step for the photo of the merchant holding the ID card.
        assertEquals("手持身份证照片", ((TextView) r.findViewById(R.id.pic_cardholder_rl)).getText().toString());
        assertEquals("请拍摄手持身份证照片", ((TextView) r.findViewById(R.id.please_hold_tv)).getText().toString());
        // the application as RaiseLimitRequest sends it: its three photos
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "id.jpg");
        // The same five-byte file is sent for every photo field.
        java.nio.file.Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        // Built by hand with the loginKey and phoneMAC form fields and the photo file fields the
        // request screen uploads.
        com.jalsafen.utils.http.HttpRequest apply = new com.jalsafen.utils.http.HttpRequest("https://a.example/mes/rlc/rl", "android");
        java.util.List<com.jalsafen.utils.http.HttpRequest.NameValuePair> params = new java.util.ArrayList<>();
        params.add(apply.new NameValuePair("loginKey", AppContext.getLkValue()));
        params.add(apply.new NameValuePair("phoneMAC", AppContext.getPhoneMac()));
        apply.setParams(params);
        java.util.Map<String, String> files = new java.util.HashMap<>();
        files.put("cardFront", photo.getPath());
        files.put("cardBack", photo.getPath());
        apply.setFileParams(files);
        // With only the two card sides the server answers E2; adding cardHolder and sending the
        // same request again gets 00, so all three photos are needed.
        assertEquals("E2", apply.execute().body.trim());
        files.put("cardHolder", photo.getPath());
        apply.setFileParams(files);
        assertEquals("00", apply.execute().body.trim());
        // The result screen, given progress 201, shows the submitted-and-awaiting-review text.
        Activity sent = Robolectric.buildActivity(com.jalsafen.zyt.ui.common.RaiseLimitResult.class,
                new android.content.Intent().putExtra("progress", 201)).setup().get();
        assertEquals("申请已提交，请等待审核", ((TextView) sent.findViewById(R.id.raise_limit_restlt_text)).getText().toString());
        // Asked again now that the application exists, beginRaiseLimit starts a screen carrying
        // progress 200 rather than opening a new request.
        f.beginRaiseLimit();
        until(() -> shadowOf(f).peekNextStartedActivity() != null);
        assertEquals(200, shadowOf(f).getNextStartedActivity().getIntExtra("progress", 0));
    }

    /** The settlement card's check tapped while its status is still being asked: the screen stays and says so. */
    @Test
    public void settlementCardCheckTappedBeforeItsStatusArrivesKeepsTheScreen() throws Exception {
        // The status endpoint answers only after 2 seconds, so the click right after setup lands
        // while the request is still out.
        server.on("/mes/auth/findAuthInfo", p -> {
            Thread.sleep(2000);
            return "{}";
        });
        Activity a = Robolectric.setupActivity(com.jalsafen.zyt.ui.common.RealNameAuth.class);
        a.findViewById(R.id.settle_card).performClick();
        // The toast is read straight after the click, without idling, so it is the screen's answer
        // to a tap made during loading.
        assertEquals(a.getString(R.string.requesting_data_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The message centre's store and server: settlement messages come from sales; emptied ones stay gone. */
    @Test
    public void settlementMessagesComeFromSalesAndEmptiedOnesStayGone() throws Exception {
        // One 88.00 sale (8800 cents), which the server turns into one settlement message.
        sale(server, merchant, "6222021234567890123", 8800, "000021");
        // Query parameters as the message centre sends them: customer number, group TTF_JS and
        // begin_msg_id 0.
        java.util.Map<String, String> p = new java.util.HashMap<String, String>();
        p.put("user_no", AppContext.getCompanyName());
        p.put("msg_group", "TTF_JS");
        p.put("begin_msg_id", "0");
        String key = AppContext.getLkValue();
        com.jalsafen.utils.client.bean.MsgCenterTiXingBean got = com.jalsafen.utils.client.api.JsonResponseParser
                .parseTiXingList(com.jalsafen.utils.http.HttpUtil.post(p, key, "https://api.msgcenter.example/customerapp/mc/queryMsgs"));
        assertEquals(1, got.content.size());
        assertTrue(got.content.get(0).contentTxt.contains("88.00"));
        com.jalsafen.zyt.db.MsgCenterDao dao = new com.jalsafen.zyt.db.MsgCenterDao(RuntimeEnvironment.getApplication());
        // Stored locally under jiesuan and read back as one row.
        dao.insertMessages(got.content, "jiesuan");
        assertEquals(1, dao.queryMessages("jiesuan").size());
        // Both sides are emptied: the server's group, whose answer is ignored, and the local
        // table; the second query shows the server's emptying holds.
        com.jalsafen.utils.http.HttpUtil.post(p, key, "https://api.msgcenter.example/customerapp/mc/emptyMsgs");
        dao.clearTable("jiesuan");
        assertEquals(0, dao.queryMessages("jiesuan").size());
        got = com.jalsafen.utils.client.api.JsonResponseParser
                .parseTiXingList(com.jalsafen.utils.http.HttpUtil.post(p, key, "https://api.msgcenter.example/customerapp/mc/queryMsgs"));
        assertEquals(0, got.content.size());
        dao.close();
    }

    @Test
    public void settlementCardAndNoticesAreTheServersOwn() throws Exception {
        // The settlement card list comes from the server; its one card should end in the last four
        // digits of the bcn set at login.
        Activity a = Robolectric.setupActivity(com.jalsafen.zyt.ui.UISettleCard.class);
        ListView cards = a.findViewById(R.id.settle_card_list_listview);
        until(() -> rows(cards) == 1);
        View card = cards.getAdapter().getView(0, null, cards);
        assertTrue(((TextView) card.findViewById(R.id.stc_card_no_001)).getText().toString().endsWith("0123"));
        Activity n = Robolectric.setupActivity(com.jalsafen.zyt.ui.UINotice.class);
        ListView notices = n.findViewById(R.id.notice_list_listview);
        // The notice list is expected to hold two notices from the server.
        until(() -> rows(notices) == 2);
    }

    @Test
    public void realNameShowsTheCheckedIdentity() throws Exception {
        // Bank code 0102 goes into the user's info; the real-name screen should show the bank name
        // derived from it.
        merchant.info.put("bc", "0102");
        Activity a = Robolectric.setupActivity(UIRzRealName.class);
        TextView name = a.findViewById(R.id.tv_name);
        // The name appearing means the identity has loaded; the ID number is checked only for
        // being non-empty.
        until(() -> name.getText().toString().contains("王"));
        assertTrue(((TextView) a.findViewById(R.id.tv_sfz_no)).getText().length() > 0);
        assertEquals("工商银行", ((TextView) a.findViewById(R.id.tv_bank_name)).getText().toString());
        // the credit result, as UISubMain opens it for a checked credit card: the card's bank by name
        Activity credit = Robolectric.buildActivity(com.jalsafen.zyt.ui.UIRzResult.class, new android.content.Intent()
                .putExtra("cardNum", "6225880012345678").putExtra("cardType", "0308").putExtra("creditStatus", "SUCC")
                .putExtra("creditCheckInfo", "SUCC")).setup().get();
        // The expected bank comes from these extras alone, since no ledger data is seeded for this
        // card.
        assertEquals("招商银行", ((TextView) credit.findViewById(R.id.rz_xykrz_three_bankname)).getText().toString());
    }

    /** The bank's texted code for a credit card: a code typed before any was sent is refused. */
    @Test
    public void creditCardCodeTypedBeforeAnyWasSentIsRefused() throws Exception {
        // Phone and card number arrive as extras; no code has been requested, so any typed code is
        // refused.
        Activity a = Robolectric.buildActivity(com.jalsafen.zyt.ui.UIRzVerification.class, new android.content.Intent()
                .putExtra("phonenum", "13912345678").putExtra("cardNum", "6225880012345678")).setup().get();
        ((TextView) a.findViewById(R.id.sk_verification_edi)).setText("123456");
        // The finish tap checks synchronously, so the toast can be read at once.
        a.findViewById(R.id.sk_verification_finish).performClick();
        assertEquals("请输入正确的验证码", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A settlement card whose check failed: the screen offers the change of card, and a tap opens it. */
    @Test
    public void realNameOffersTheCardChangeAfterAFailedCheck() throws Exception {
        // debitStatus FAIL marks the settlement card's check as failed in the user's info.
        merchant.info.put("debitStatus", "FAIL");
        Activity a = Robolectric.setupActivity(UIRzRealName.class);
        TextView change = a.findViewById(R.id.tv_change_card);
        // Text appearing means the status has loaded; only then is the visibility checked.
        until(() -> change.getText().length() > 0);
        assertEquals(View.VISIBLE, change.getVisibility());
        // The click starts the settlement-card real-name screen at once, without idling.
        change.performClick();
        assertEquals(com.jalsafen.zyt.ui.common.RealNameAuthForSettleCard.class.getName(),
                org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
