/*
 * Drives contactless card payments end to end under Robolectric: CardHolder presents a card,
 * NfcTap delivers the tap to UINfcPay, the test types a PIN into its dialog, and the NfcTrading
 * screen UINfcPay starts is built from its Intent to run the sale against a StubServer. The pay
 * helper returns what NfcTrading starts next (normally NFCSign with the sale's reference number)
 * or an Intent holding the failure reason it shows, so tests assert on both outcomes the same way.
 * Each test logs in a new ledger user and marks the phone as having NFC; card balances and
 * transactions are then checked in the ledger directly. Later tests follow a sale into the orders
 * screen, the unsigned-order count, and signature upload and display.
 */
package com.jalsafen.zyt.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.NfcTap;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.ui.UINfcPay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Pay by a contactless card held to the phone: UINfcPay reads it, NfcTrading sells, NFCSign follows. */
@RunWith(RobolectricTestRunner.class)
public class NfcPayTest {
    /**
     * Track-2 data: the digits before '=' are the card number the tests look up balances and
     * transactions by.
     */
    private static final String CARD_A = "6222020200112233446=30122201000000000";
    private static final String CARD_B = "6217000010001234569=28062201000000000";
    private StubServer server;

    @Before
    public void login() {
        server = StubServer.start();
        server.pointAppHere();
        // Account and password must match the ones the PIN test logs in with over HTTP.
        server.ledger().register("13800001111", "pw111111");
        Ledger.Session s = server.ledger().login("13800001111", "pw111111");
        android.content.Context c = RuntimeEnvironment.getApplication();
        AppContext.setLkValue(c, s.loginKey);
        // The MAC key and operator code go in with the login key, all three from the same ledger
        // login.
        AppContext.setMkValue(c, s.macKey);
        AppContext.setOcValue(c, s.operatorCode);
        AppContext.setTfjDeviceUid(c, "866123456789012");
        // Marks the app as having NFC before any pay screen is built.
        NfcTap.phoneHasNfc(c);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Thirty rounds of advancing the main looper's clock by 100 ms (3 seconds of looper time) with
     * 20 ms real sleeps between, so delayed posts and background threads both get to run; it
     * checks no condition.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private Intent pay(String track2, String amount) throws Exception {
        // An empty PIN.
        return pay(track2, amount, "");
    }

    /** The sale with this PIN typed in UINfcPay's PIN dialog; the screen NfcTrading opens next, or its failure. */
    private Intent pay(String track2, String amount, String typedPin) throws Exception {
        // The card is presented before the screen exists, so the tap delivers it.
        CardHolder.present(track2, "", null);
        // The amount comes from AppContext statics, both the raw text and its formatted form, so
        // both are set before the screen is built.
        AppContext.amountText = amount;
        AppContext.formattedAmount = com.jalsafen.zyt.util.CommonUtils.formatAmount(amount);
        Activity pay = Robolectric.buildActivity(UINfcPay.class).setup().get();
        // Every sale here taps with -1; settle lets the read finish and the PIN dialog appear.
        NfcTap.tap(pay, -1);
        settle();
        // The latest dialog is taken as the PIN dialog; the PIN is typed into it and confirmed.
        Dialog pin = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) pin.findViewById(R.id.input_pwd_32)).setText(typedPin);
        pin.findViewById(R.id.pwd_ok_btn_14).performClick();
        settle();
        Intent trading = Shadows.shadowOf(pay).getNextStartedActivity();
        // UINfcPay must start NfcTrading whatever the PIN; a refusal shows only inside NfcTrading.
        assertEquals(NfcTrading.class.getName(), trading.getComponent().getClassName());
        // Built from the exact Intent UINfcPay started, so it carries whatever UINfcPay put in it.
        Activity t = Robolectric.buildActivity(NfcTrading.class, trading).setup().get();
        settle();
        Intent next = Shadows.shadowOf(t).getNextStartedActivity();
        // No next screen means the sale failed, and the reason NfcTrading shows is returned under
        // "failed".
        return next != null ? next : new Intent().putExtra("failed", ((TextView) t.findViewById(R.id.fail_reason)).getText().toString());
    }

    @Test
    public void twoCardsTwoAmountsEachRecordedAndSentToSignature() throws Exception {
        // 12.50 becomes 1250 cents in the ledger and on the card's balance.
        Intent sign = pay(CARD_A, "12.50");
        assertEquals(NFCSign.class.getName(), sign.getComponent().getClassName());
        Ledger.Txn a = server.ledger().txnByRrn(sign.getStringExtra("retrievalReferenceNumber"));
        assertEquals(1250, a.amount);
        // Only the presence of the sequence 9F2608 in the field 55 data handed to the signature
        // screen is checked.
        assertTrue(sign.getStringExtra("field55ForSign").contains("9F2608"));
        // The card started at the ledger's new-card balance, so one 12.50 sale leaves it 1250
        // lower.
        assertEquals(Ledger.NEW_CARD_BALANCE - 1250, server.ledger().existingCard("6222020200112233446").balance);

        // A whole-number amount, 300, becomes 30000 cents, on the second card.
        Ledger.Txn b = server.ledger().txnByRrn(pay(CARD_B, "300").getStringExtra("retrievalReferenceNumber"));
        assertEquals(30000, b.amount);
        assertEquals("6217000010001234569", b.pan);
    }

    /** The PIN block is encrypted under the key the login hands out (pk), which the server checks. */
    @Test
    public void pinUnderTheLoginsKeyIsCheckedAndAWrongOneRefused() throws Exception {
        java.util.Map<String, String> form = new java.util.HashMap<String, String>();
        form.put("username", "13800001111");
        form.put("password", "pw111111");
        // A login over HTTP whose JSON also carries pk; the four values replace what login() set.
        org.json.JSONObject login = new org.json.JSONObject(com.jalsafen.utils.http.HttpUtil.post(form, "",
                com.jalsafen.utils.AppLog.baseUrl + "login.json"));
        android.content.Context c = RuntimeEnvironment.getApplication();
        AppContext.setLkValue(c, login.getString("ilk"));
        AppContext.setMkValue(c, login.getString("mk"));
        AppContext.setOcValue(c, login.getString("oc"));
        AppContext.setPkey(c, login.getString("pk"));
        // The correct PIN reaches the signature screen; a wrong one ends on NfcTrading with the
        // server's reason text.
        assertEquals(NFCSign.class.getName(), pay(CARD_A, "20", "246810").getComponent().getClassName());
        assertEquals("密码错误", pay(CARD_A, "5", "111111").getStringExtra("failed"));
        // Only the 20.00 sale was taken (2000 cents); the refused 5.00 leaves the balance alone.
        assertEquals(Ledger.NEW_CARD_BALANCE - 2000, server.ledger().existingCard("6222020200112233446").balance);
    }

    @Test
    public void cardTakenAwayMidReadLeavesNothingThenNextTapReads() throws Exception {
        CardHolder.present(CARD_A, "", null);
        AppContext.amountText = "20";
        Activity pay = Robolectric.buildActivity(UINfcPay.class).setup().get();
        // After a tap with 2, the test expects no "57" entry in the session cache and no PIN
        // dialog showing.
        NfcTap.tap(pay, 2);
        settle();
        assertNull(NfcSessionCache.stringMap.get("57"));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // The next tap, with -1, reads the card: the "57" entry is filled and the PIN dialog
        // shows.
        NfcTap.tap(pay, -1);
        settle();
        assertNotNull(NfcSessionCache.stringMap.get("57"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The credit card check (business type 71): the card's number goes back to the caller, no sale's PIN dialog. */
    @Test
    public void creditCardCheckReturnsTheCardWithoutASale() throws Exception {
        CardHolder.present("6225880012345678=30122011000000000", "", null);
        // businessType 71 puts UINfcPay into the credit card check.
        Activity pay = Robolectric.buildActivity(UINfcPay.class, new Intent().putExtra("businessType", 71)).setup().get();
        NfcTap.tap(pay, -1);
        settle();
        // The screen finishes with result code 8193 and the card number as pan, and no dialog is
        // ever created.
        assertEquals(8193, Shadows.shadowOf(pay).getResultCode());
        assertEquals("6225880012345678", Shadows.shadowOf(pay).getResultIntent().getStringExtra("pan"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A sale left unsigned: the home page counts it (isSign), and the activity page's card sale (A01) waits for it. */
    @Test
    public void unsignedSaleStopsTheActivityPagesSale() throws Exception {
        // Leaves one sale unsigned, because pay returns once NfcTrading starts the signature
        // screen and that screen is never built.
        pay(CARD_A, "12.50");
        // The last link key is set to the current login key before UINavi is built.
        AppContext.setLastLinkKey(RuntimeEnvironment.getApplication(), AppContext.getLkValue());
        Robolectric.buildActivity(com.jalsafen.zyt.ui.UINavi.class).setup();
        // Up to 100 settle rounds for UINavi's count of unsigned orders to reach 1.
        for (int i = 0; i < 100 && AppContext.unsignedOrderCount != 1; i++) {
            settle();
        }
        assertEquals(1, AppContext.unsignedOrderCount);
        Activity web = Robolectric.buildActivity(com.jalsafen.zyt.ui.UIWebShow.class,
                new Intent().putExtra("type", "creditcardact")).setup().get();
        android.webkit.WebView page = web.findViewById(R.id.ui_wv_001);
        // JsResult needs a receiver of a hidden nested interface, so a Proxy whose every method
        // returns null serves as one; the alert is then handed straight to the page's
        // WebChromeClient.
        Class<?> rr = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object receiver = java.lang.reflect.Proxy.newProxyInstance(rr.getClassLoader(), new Class<?>[] { rr }, (p, m, args) -> null);
        // The alert message asks the page's bridge for action A01; with an unsigned order
        // outstanding, the test expects the toast instead of a sale.
        Shadows.shadowOf(page).getWebChromeClient().onJsAlert(page, "", "java::A01:null:null",
                (android.webkit.JsResult) android.webkit.JsResult.class.getConstructor(rr).newInstance(receiver));
        assertEquals("您有未签名的订单，请您先去订单查询补签", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredCardIsRefusedWithTheServersReason() throws Exception {
        // The same card number with different track data after '='; the expected failure text is
        // the server's reason as NfcTrading shows it.
        Intent failed = pay("6222020200112233446=20012201000000000", "10");
        assertEquals("过期的卡", failed.getStringExtra("failed"));
    }

    @Test
    public void saleShowsInTodaysOrdersWithItsSignatureStillToDo() throws Exception {
        pay(CARD_A, "88.00");
        Activity orders = Robolectric.buildActivity(com.jalsafen.zyt.ui.common.OrderScreen.class).setup().get();
        settle();
        String today = ((TextView) orders.findViewById(R.id.today_deal_text01)).getText().toString();
        // One 88.00 sale today gives a count of 1 and a total of 88.00 in the header, and a single
        // list row.
        assertEquals("今日交易1笔，共88.00元", today);
        android.widget.ListView list = (android.widget.ListView) orders.findViewById(R.id.order_list);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** A re-sign of a sale whose signature is stored (NFCSign's signFlag 0, no drawing): the stored signature is uploaded. */
    @Test
    public void storedSignatureIsUploadedAgainWithoutDrawing() throws Exception {
        String rrn = pay(CARD_B, "45.60").getStringExtra("retrievalReferenceNumber");
        // Hex text saved under sign_pic_ plus the reference number, where NFCSign looks for a
        // stored signature.
        String jbg = "00000100000000F00000005000000080080000001A2B3C";
        AppContext.savePreferenceString(RuntimeEnvironment.getApplication(), "sign_pic_" + rrn, jbg);
        com.jalsafen.utils.client.bean.Order order = new com.jalsafen.utils.client.bean.Order();
        order.orderNo = rrn;
        order.amount = "45.60";
        // signFlag 0 with an Order carrying the reference number and amount: no drawing, and the
        // stored text is uploaded as is.
        Robolectric.buildActivity(NFCSign.class, new Intent().putExtra("signFlag", 0).putExtra("toSignOrderInfo", order)).setup();
        // Polls up to 20 settle rounds until the ledger's transaction has a signature, which must
        // equal the saved text exactly.
        for (int i = 0; i < 20 && server.ledger().txnByRrn(rrn).signature == null; i++) {
            settle();
        }
        assertEquals(jbg, server.ledger().txnByRrn(rrn).signature);
    }

    @Test
    public void signedSaleShowsItsSignaturePicture() throws Exception {
        Intent signIntent = pay(CARD_B, "45.60");
        String rrn = signIntent.getStringExtra("retrievalReferenceNumber");
        // The signature as NFCSign uploads it: a 1-bit BMP compressed to JBIG by libjbigtools.
        java.io.File dir = RuntimeEnvironment.getApplication().getFilesDir();
        java.io.File bmp = new java.io.File(dir, "s.bmp"), jbg = new java.io.File(dir, "s.jbg");
        // A 240×80 BMP from the JBIG tools' test helper, converted by the native bmp2jbg, which is
        // expected to return 0.
        java.nio.file.Files.write(bmp.toPath(), com.jalsafen.zyt.jni.JbigToolsTest.bmpBytes(240, 80));
        assertEquals(0, com.jalsafen.zyt.jni.JbigTools.bmp2jbg(bmp.getPath(), jbg.getPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : java.nio.file.Files.readAllBytes(jbg.toPath())) {
            // Two uppercase hex digits per byte; masking with 0xFF stops negative bytes
            // sign-extending, so byte -1 prints FF, not FFFFFFFF.
            hex.append(String.format("%02X", b & 0xFF));
        }
        // Set straight on the ledger transaction, in the form NFCSign uploads.
        server.ledger().txnByRrn(rrn).signature = hex.toString();

        Activity pic = Robolectric.buildActivity(com.jalsafen.zyt.ui.common.GetSignPic.class,
                new Intent().putExtra("orderNo", rrn)).setup().get();
        settle();
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) pic.findViewById(R.id.signpic)).getDrawable();
        assertNotNull(d);
        // The expected intrinsic width is 240, the BMP's width.
        assertEquals(240, d.getIntrinsicWidth());
    }
}
