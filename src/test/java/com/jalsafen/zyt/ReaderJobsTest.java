/*
 * Runs the IC, MF, DL and ST card readers' jobs end to end under Robolectric. Each test starts a
 * StubServer, registers and logs in one merchant on its ledger, and stores the session in
 * AppContext. It then builds the app's own search, initialisation, card and trading activities in
 * the order a user reaches them, and checks the ledger's transactions and the text on screen.
 * Values pass between steps through static state (AppContext fields, CardHolder, the reader SDK
 * classes), so each value must be set before the screen that reads it is built. settle and
 * screenText are package-visible helpers that NewlandBbposJobsTest also calls.
 */
package com.jalsafen.zyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.itron.protol.android.BLECommandController;
import com.mf.mpos.lefu.Api;
import com.zaldalia.p27.lib.manager.BlueManager;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.InitializationDL;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.ICSign;
import com.jalsafen.zyt.ic.ICSwipAndPIN;
import com.jalsafen.zyt.ic.InitializationIC;
import com.jalsafen.stub.CardHolder;
import java.util.List;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.InitializationMf;
import com.jalsafen.app.AppContext;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.DeviceModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The IC (I21B), MF (MF60) and DL (P27) readers' jobs through their own screens and reader code, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    /**
     * One server per test: loggedIn starts it and stop shuts it down, and every ledger query in a
     * test reads this instance.
     */
    private StubServer server;

    /**
     * Six seconds suits a card screen or a search: long enough for the reader code's callbacks to
     * post back to the main thread.
     */
    static void settle(Activity a) throws InterruptedException {
        settle(a, 6);
    }

    /**
     * Each round moves the main looper's clock 100 ms and sleeps 30 ms of real time, so work on
     * other threads (HTTP to the server, reader SDK callbacks) can post its results. For example,
     * settle(a, 30) runs at most 300 rounds: 30 s of looper time in about 9 s of wall time. The
     * loop stops early once the activity is finishing, because its work is then done.
     */
    static void settle(Activity a, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // A last idle runs whatever is still queued at the current clock, including callbacks a
        // finishing activity posted, so assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void loggedIn() {
        server = StubServer.start();
        server.pointAppHere();
        // The IC, MF and DL reader classes are reset before every test. Later assertNotNull checks
        // on their pin and MAC keys then reflect only this test's initialisation.
        BLECommandController.reset();
        Api.reset();
        BlueManager.reset();
        // The merchant's phone number is both the ledger user and the device uid set below; every
        // txns("13900000021") query relies on that match.
        server.ledger().register("13900000021", "pass2100");
        Ledger.Session s = server.ledger().login("13900000021", "pass2100");
        Application app = RuntimeEnvironment.getApplication();
        // Login key, MAC key and operator code come from the ledger's session, so requests the app
        // signs with them match what the server expects.
        AppContext.setLoginKey(app, s.loginKey); // as UILogin keeps them
        AppContext.setMacKey(app, s.macKey);
        AppContext.setOperatorCode(app, s.operatorCode);
        AppContext.setDeviceUid(app, "13900000021");
        AppContext.setTfjDeviceUid(app, "866123456789012"); // the phone's fingerprint, as UIAppStart keeps it
        // A fixed login date keeps each run's session identical.
        AppContext.setLoginDate(app, "20261214");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The reader chosen, found on its search screen, connected; its initialisation screen then runs. */
    private void findConnectAndInitialize(DeviceModel model, Class<? extends Activity> searchScreen,
                                          Class<? extends Activity> initScreen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The connect style and switchDevice select which reader family the later screens talk to;
        // switchDevice only needs some Activity, so a bare one is built and left.
        AppContext.setConnectStyle(app, model);
        AppContext.switchDevice(Robolectric.buildActivity(Activity.class).setup().get(), model);
        Activity search = Robolectric.buildActivity(searchScreen).setup().get();
        // Precondition: the search must list at least one reader within settle's six seconds, or
        // getView(0, ...) on the empty adapter fails.
        search.findViewById(R.id.choose_blue_start).performClick();
        settle(search);
        ListView list = search.findViewById(R.id.choose_blue_listview);
        // A click on row 0 connects to the first reader found; the search screen then starts the
        // initialisation screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle(search);
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only activities started after this one.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(initScreen.getName(), next.getComponent().getClassName());
        // The initialisation screen is built from the search's own intent, so any extras the
        // search put on it reach it; settling lets its sign-in against the server complete.
        settle(Robolectric.buildActivity(initScreen, next).setup().get());
    }

    /** The reader chosen of the merchant's two (ChoseDevice clears the keys the login left), found, connected, signed in. */
    @Test
    public void icReaderIsChosenFoundConnectedAndSignedIn() throws Exception {
        // The merchant's models are passed as deviceTypes; row 0 is I21B, the IC reader.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), com.jalsafen.zyt.ui.common.ChoseDevice.class)
                .putExtra("deviceTypes", new CharSequence[] { "I21B", "MF60" });
        Activity chose = Robolectric.buildActivity(com.jalsafen.zyt.ui.common.ChoseDevice.class, i).setup().get();
        ListView rows = chose.findViewById(R.id.choose_device_lv);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        chose.findViewById(R.id.choose_this_device).performClick();
        // The login key is empty right after the choice. The keys asserted at the end can
        // therefore only come from the initialisation's own sign-in.
        assertEquals("", AppContext.getLkValue());
        assertEquals(InitializationIC.class.getName(), shadowOf(chose).getNextStartedActivity().getComponent().getClassName());
        findConnectAndInitialize(DeviceModel.IC, BtSearchIC.class, InitializationIC.class);
        assertNotNull(BLECommandController.pinKey());
        assertNotNull(BLECommandController.macKey());
    }

    /** The card screen of the reader: the presented card read, the PIN typed; the trading screen it starts. */
    private Activity cardAndPin(Class<? extends Activity> cardScreen, String pin) throws Exception {
        // Business 21 is the sale used by most tests.
        return cardAndPin(cardScreen, 21, pin);
    }

    private Activity cardAndPin(Class<? extends Activity> cardScreen, int businessType, String pin) throws Exception {
        Activity trading = tradingStarted(cardScreen, businessType, pin);
        // Thirty seconds covers the trading screen's full round trip to the server.
        settle(trading, 30);
        return trading;
    }

    /** As cardAndPin, the trading screen just started: its request on its way, no answer yet. */
    private Activity tradingStarted(Class<? extends Activity> cardScreen, int businessType, String pin) throws Exception {
        // The card screen reads businessType from its intent to choose the job: 21 sale, 31 void,
        // 41 balance, 51 repayment, 61 recharge.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cardScreen).putExtra("businessType", businessType);
        Activity card = Robolectric.buildActivity(cardScreen, i).setup().get();
        settle(card);
        // After the card in CardHolder is read, the card screen shows its PIN dialog; the latest
        // dialog is that one. The PIN is typed into it and confirmed.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.input_pwd_32)).setText(pin);
        d.findViewById(R.id.pwd_ok_btn_14).performClick();
        settle(card);
        Intent next = shadowOf(card).getNextStartedActivity();
        // The trading class differs per card screen and business, so it is loaded by the name in
        // the started intent and built with that intent's extras.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /** Text shown on the screen, all of it. */
    static String screenText(Activity a) {
        // A breadth-first walk from the decor view collects every shown TextView, which also
        // covers EditTexts and Buttons. The '|' separator keeps adjacent texts from joining into a
        // false match.
        StringBuilder sb = new StringBuilder();
        java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>();
        q.add(a.getWindow().getDecorView());
        while (!q.isEmpty()) {
            android.view.View v = q.poll();
            if (v instanceof android.widget.TextView && v.isShown()) sb.append(((android.widget.TextView) v).getText()).append('|');
            if (v instanceof android.view.ViewGroup) {
                for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) q.add(((android.view.ViewGroup) v).getChildAt(k));
            }
        }
        return sb.toString();
    }

    @Test
    public void icReaderSaleWrongPinRefusedAndBalance() throws Exception {
        findConnectAndInitialize(DeviceModel.IC, BtSearchIC.class, InitializationIC.class);
        // Amounts may be kept as decimal yuan ("12.34") or as 12-digit zero-padded fen
        // ("000000000500"); the ledger counts fen, so 12.34 becomes 1234.
        AppContext.transAmount = "12.34"; // as ConsumeScreen leaves it
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        Activity trading = cardAndPin(ICSwipAndPIN.class, "135790");
        List<Ledger.Txn> txns = server.ledger().txns("13900000021");
        assertEquals(1, txns.size());
        assertEquals("SALE", txns.get(0).type);
        assertEquals(1234, txns.get(0).amount);
        Activity sign = Robolectric.buildActivity(ICSign.class, shadowOf(trading).getNextStartedActivity()).setup().get();
        // The signature screen receives the sale's intent and shows the amount back in yuan.
        assertEquals("12.34", ((android.widget.TextView) sign.findViewById(R.id.amount)).getText().toString());

        // Wrong PIN: the ledger still holds only the first sale, and the screen reports failure.
        AppContext.transAmount = "000000000500";
        trading = cardAndPin(ICSwipAndPIN.class, "111111");
        assertEquals(1, server.ledger().txns("13900000021").size());
        assertTrue(screenText(trading), screenText(trading).contains("交易失败"));

        // the balance query shows what the sale left on the card
        Activity balance = cardAndPin(ICSwipAndPIN.class, 41, "135790");
        // Business 41 starts the balance screen, not a trading screen.
        assertEquals(com.jalsafen.zyt.ic.ICBalanceQuery.class, balance.getClass());
        // The expected balance is the new card's balance minus the 1234 fen sale, shown in yuan.
        // For instance a balance of 100000 fen would show 987.66. String.format uses the JVM's
        // default locale.
        assertTrue(screenText(balance), screenText(balance).contains(String.format("%.2f", (Ledger.NEW_CARD_BALANCE - 1234) / 100.0)));
        // The 19-digit card number is masked to its first six and last four digits with nine
        // asterisks between.
        assertEquals("622202*********0123", ((android.widget.TextView) balance.findViewById(R.id.balance_cardno)).getText().toString());

        // the sale voided (business 31, UndoTransactionActivity), as the order row's hidden void button would leave it
        Ledger.Txn sale = txns.get(0);
        // The void finds its sale by retrieval reference number, batch and trace number, all read
        // back from the ledger's record.
        AppContext.retrievalReferenceNumber = sale.rrn;
        AppContext.sourceBatchNo = sale.batchNo;
        AppContext.sourcePosRequestId = sale.traceNo;
        // The void's amount is kept as 12-digit zero-padded fen: 000000001234 for the 12.34 sale.
        AppContext.tradeAmount = "000000001234";
        AppContext.maskedCardNo = "622202*********0123";
        cardAndPin(ICSwipAndPIN.class, 31, "135790");
        assertEquals("VOIDED", server.ledger().txnByRrn(sale.rrn).status);
    }

    /** A credit card repaid on the IC reader (business 51, ICCCPBTrading); a second time with a wrong PIN: refused. */
    @Test
    public void icReaderRepaymentChecksThePin() throws Exception {
        findConnectAndInitialize(DeviceModel.IC, BtSearchIC.class, InitializationIC.class);
        // The ledger card that receives the repayment is marked as a credit card.
        server.ledger().card("6222620012345678907", null).credit = true;
        // deviceStatusFlag carries the card being repaid, separate from the card presented on the
        // reader.
        AppContext.deviceStatusFlag = "6222620012345678907"; // as CCPBAddOneCard and CCPBInputAmount leave it
        AppContext.amount = "300.00";
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        // The first repayment succeeds; the second, with a wrong PIN, adds no record. So exactly
        // one REPAY of 300.00, that is 30000 fen, remains.
        cardAndPin(ICSwipAndPIN.class, 51, "135790");
        Activity trading = cardAndPin(ICSwipAndPIN.class, 51, "111111");
        assertTrue(screenText(trading), screenText(trading).contains("密码错误"));
        List<Ledger.Txn> txns = server.ledger().txns("13900000021");
        assertEquals(1, txns.size());
        assertEquals("REPAY", txns.get(0).type);
        assertEquals(30000, txns.get(0).amount);
    }

    /** The 60 s countdown runs out before the server answers: no failure shown and Back refused; then its answer. */
    private void outlastsItsCountdown(Activity trading, String answer) throws Exception {
        // The looper clock jumps 61 s at once, with no real time for the server to answer, so the
        // 60 s countdown expires while the request is still outstanding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(screenText(trading), screenText(trading).contains("失败"));
        // Back is sent straight to onKeyDown; the activity not finishing shows the key was
        // refused.
        trading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(trading.isFinishing());
        // Only now is real time given for the server's answer to arrive and be shown.
        settle(trading, 30);
        assertTrue(screenText(trading), screenText(trading).contains(answer));
    }

    /** A repayment on the IC reader (ICCCPBTrading) and a recharge on the DL reader (DLMRTrading) slower than their countdown. */
    @Test
    public void repaymentAndRechargeWaitForTheServerPastTheirCountdown() throws Exception {
        findConnectAndInitialize(DeviceModel.IC, BtSearchIC.class, InitializationIC.class);
        server.ledger().card("6222620012345678907", null).credit = true;
        AppContext.deviceStatusFlag = "6222620012345678907";
        AppContext.amount = "300.00";
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        // tradingStarted, not cardAndPin, is used so the trading screen has not yet been settled
        // when the countdown is made to run out.
        outlastsItsCountdown(tradingStarted(ICSwipAndPIN.class, 51, "135790"), "还款成功");
        // The DL reader is connected within the same test, and the recharge uses its card screen.
        findConnectAndInitialize(DeviceModel.DL, BtSearchDL.class, InitializationDL.class);
        Activity mr = Robolectric.buildActivity(com.jalsafen.zyt.ui.common.MobileRechargeScreen.class).setup().get();
        ((android.widget.EditText) mr.findViewById(R.id.phoneno_input_et)).setText("13812345678");
        ((android.widget.Spinner) mr.findViewById(R.id.cz_amount)).setSelection(1);
        // Spinner row 1 is the 50.00 recharge: the ledger records it as RECHARGE 5000 with the
        // phone number as target.
        mr.findViewById(R.id.next_bt).performClick();
        settle(mr);
        outlastsItsCountdown(tradingStarted(com.jalsafen.zyt.dl.DLSwipAndPIN.class, 61, "135790"), "充值成功");
        // Two records: the IC repayment and the DL recharge, each completed after its countdown.
        assertEquals(2, server.ledger().txns("13900000021").size());
    }

    @Test
    public void mfAndDlReaderSalesRepaymentAndRecharge() throws Exception {
        findConnectAndInitialize(DeviceModel.MF, BtSearchMF.class, InitializationMf.class);
        AppContext.transAmount = "000000002000";
        CardHolder.present("6225881234567890=26011010000", "246810", null);
        // MF sale of 2000 fen; its PIN matches the card CardHolder presents.
        cardAndPin(com.jalsafen.zyt.mf.MFSwipAndPIN.class, "246810");
        // a phone recharged on the MF reader, a credit card repaid on the DL reader, with the amounts as
        // MobileRechargeScreen and CCPBInputAmount leave them
        Activity mr = Robolectric.buildActivity(com.jalsafen.zyt.ui.common.MobileRechargeScreen.class).setup().get();
        ((android.widget.EditText) mr.findViewById(R.id.phoneno_input_et)).setText("13812345678");
        ((android.widget.Spinner) mr.findViewById(R.id.cz_amount)).setSelection(1);
        mr.findViewById(R.id.next_bt).performClick();
        settle(mr);
        // Business 61 on the MF card screen sends the recharge that MobileRechargeScreen set up.
        cardAndPin(com.jalsafen.zyt.mf.MFSwipAndPIN.class, 61, "246810");
        findConnectAndInitialize(DeviceModel.DL, BtSearchDL.class, InitializationDL.class);
        AppContext.transAmount = "000000003000";
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        // The DL reader's card screen reads the new card and PIN presented just above.
        cardAndPin(com.jalsafen.zyt.dl.DLSwipAndPIN.class, "135790");
        server.ledger().card("6222620012345678907", null).credit = true;
        AppContext.deviceStatusFlag = "6222620012345678907";
        // Both amount fields hold the repayment amount, 100.00 yuan, which the ledger records as
        // 10000 fen.
        AppContext.amount = AppContext.payAmount = "100.00";
        cardAndPin(com.jalsafen.zyt.dl.DLSwipAndPIN.class, 51, "135790");
        StringBuilder all = new StringBuilder();
        for (Ledger.Txn x : server.ledger().txns("13900000021")) {
            all.append(x.type).append(' ').append(x.amount).append(' ').append(x.target).append(';');
        }
        // Records come back in the order they were made; sales carry no target, while the recharge
        // and the repayment carry the phone number and the credit card.
        assertEquals("SALE 2000 null;RECHARGE 5000 13812345678;SALE 3000 null;REPAY 10000 6222620012345678907;", all.toString());
    }

    /**
     * Chip data handed to CardHolder as the reader's field 55 hex string; the IC test below
     * expects the field 55 it builds to start with its first tag, 9F2608.
     */
    static final String IC_DATA = "9F2608112233445566778899F2701809F101307010103A0A000010A010000000000C0FF4D2C9F3704123456789F36020001950500000000009A032612149C01009F02060000000040005F2A02015682027C009F1A0201569F03060000000000009F3303E0E9C89F34034203005F340101";

    /** A chip card (its field 55 data from the reader) paid on the DL and the IC readers. */
    @Test
    public void chipCardSales() throws Exception {
        findConnectAndInitialize(DeviceModel.DL, BtSearchDL.class, InitializationDL.class);
        AppContext.transAmount = "000000004000";
        // The same chip card stays presented for both readers; only the reader changes between the
        // two sales.
        CardHolder.present("6228481234567890123=27011010000", "112233", IC_DATA);
        cardAndPin(com.jalsafen.zyt.dl.DLSwipAndPIN.class, "112233");
        findConnectAndInitialize(DeviceModel.IC, BtSearchIC.class, InitializationIC.class);
        AppContext.transAmount = "000000004000";
        cardAndPin(ICSwipAndPIN.class, "112233");
        List<Ledger.Txn> txns = server.ledger().txns("13900000021");
        assertEquals(2, txns.size());
        // Two sales of 4000 fen each add up to 8000.
        assertEquals(8000, txns.get(0).amount + txns.get(1).amount);
    }

    /** A void with another card than the sale's, on the DL (swiped), IC and MF readers (swiped or inserted): no PIN asked, back to the orders. */
    @Test
    public void voidsRefuseAnotherCard() throws Exception {
        // With the choreographer paused, frames are produced only as the looper's clock advances.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // frames as time passes: the card animations loop
        findConnectAndInitialize(DeviceModel.DL, BtSearchDL.class, InitializationDL.class);
        // Passing null presents the card as swiped; IC_DATA presents it as inserted.
        voidRefused(com.jalsafen.zyt.dl.DLSwipAndPIN.class, null);
        findConnectAndInitialize(DeviceModel.IC, BtSearchIC.class, InitializationIC.class);
        voidRefused(ICSwipAndPIN.class, null);
        voidRefused(ICSwipAndPIN.class, IC_DATA);
        findConnectAndInitialize(DeviceModel.MF, BtSearchMF.class, InitializationMf.class);
        voidRefused(com.jalsafen.zyt.mf.MFSwipAndPIN.class, null);
        voidRefused(com.jalsafen.zyt.mf.MFSwipAndPIN.class, IC_DATA);
    }

    private void voidRefused(Class<? extends Activity> cardScreen, String icData) throws Exception {
        // as OrderScreen leaves them for the void of a sale paid with card 622202*********0123
        AppContext.transAmount = AppContext.tradeAmount = "000000001234";
        AppContext.amount = "12.34";
        AppContext.stringD = AppContext.maskedCardNo = "622202*********0123";
        // The presented card, 6225881234567890, is not the sale's card, so the card screen must
        // refuse the void.
        CardHolder.present("6225881234567890=26011010000", "135790", icData);
        Activity card = Robolectric.buildActivity(cardScreen, new Intent(RuntimeEnvironment.getApplication(), cardScreen)
                .putExtra("businessType", 31)).setup().get();
        settle(card);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // No dialog, or one not showing, means no PIN was asked for.
        assertTrue(cardScreen.getSimpleName() + " " + icData, d == null || !d.isShowing());
        // The refused void returns to the order list instead of a trading screen.
        assertEquals(com.jalsafen.zyt.ui.common.OrderScreen.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    /** A chip card without tag 9B paid on the IC reader: the signature gets the field 55 built from its reply. */
    @Test
    public void icChipSaleHandsItsField55ToTheSignature() throws Exception {
        findConnectAndInitialize(DeviceModel.IC, BtSearchIC.class, InitializationIC.class);
        AppContext.transAmount = "000000004000";
        CardHolder.present("6228481234567890123=27011010000", "112233", IC_DATA);
        Activity trading = cardAndPin(ICSwipAndPIN.class, "112233");
        // field55ForSign is the extra the trading screen passes to the signature screen.
        String f55 = shadowOf(trading).getNextStartedActivity().getStringExtra("field55ForSign");
        assertTrue(f55, f55.startsWith("9F2608"));
    }

    /** A sale on the MF reader confirmed with no PIN typed: sent without a PIN block. */
    @Test
    public void mfSaleWithoutAPin() throws Exception {
        findConnectAndInitialize(DeviceModel.MF, BtSearchMF.class, InitializationMf.class);
        AppContext.transAmount = "000000002000";
        // The card carries no PIN, and an empty PIN is confirmed; the sale of 2000 fen still
        // lands.
        CardHolder.present("6225881234567890=26011010000", null, null);
        cardAndPin(com.jalsafen.zyt.mf.MFSwipAndPIN.class, "");
        assertEquals(2000, server.ledger().txns("13900000021").get(0).amount);
    }

    @Test
    public void mfReaderIsFoundConnectedAndSignedIn() throws Exception {
        findConnectAndInitialize(DeviceModel.MF, BtSearchMF.class, InitializationMf.class);
        // After initialisation the MF SDK holds both keys from the sign-in.
        assertNotNull(Api.pinKey());
        assertNotNull(Api.macKey());
    }

    @Test
    public void dlReaderIsFoundConnectedAndSignedIn() throws Exception {
        findConnectAndInitialize(DeviceModel.DL, BtSearchDL.class, InitializationDL.class);
        // The same check for the DL SDK.
        assertNotNull(BlueManager.pinKey());
        assertNotNull(BlueManager.macKey());
    }
    /** The ST (C821) reader through its own protocol code: found, connected, signed in; a sale keyed on its keypad, a repayment. */
    @Test
    public void stReaderSignsInSellsAndRepaysOverItsByteProtocol() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ST reader's protocol class is reset, and the default adapter is enabled, before its
        // search starts.
        com.jalsafen.stub.StReader.reset();
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
        AppContext.setConnectStyle(app, DeviceModel.C821);
        Activity search = Robolectric.buildActivity(com.jalsafen.zyt.dralero.BtSearchDralero.class).setup().get();
        search.findViewById(R.id.choose_blue_start).performClick();
        // the reader SDK switches Bluetooth on if it is off (its adapter may be one an earlier test made): Android says so
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
        // One second lets the search react to the state broadcast before a device is reported.
        settle(search, 1);
        // One reader is reported found, so it becomes row 0 of the list.
        android.bluetooth.BluetoothDevice reader = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:1C:21:00:00:01");
        shadowOf(reader).setName("C821B20000001");
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, reader));
        settle(search, 1);
        ListView list = search.findViewById(R.id.choose_blue_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle(search);
        Intent init = shadowOf(search).getNextStartedActivity();
        // The initialisation screen gets ten seconds for its exchange over the byte protocol and
        // its sign-in.
        settle(Robolectric.buildActivity(com.jalsafen.zyt.dralero.InitializationDralero.class, init).setup().get(), 10);
        // A MAC key on the ST reader shows the sign-in loaded keys into it.
        assertNotNull(com.jalsafen.stub.StReader.macKey());

        AppContext.transAmount = "12.34";
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        Activity card = Robolectric.buildActivity(com.jalsafen.zyt.dralero.STSwipAndPIN.class,
                new Intent(app, com.jalsafen.zyt.dralero.STSwipAndPIN.class).putExtra("businessType", 21)).setup().get();
        settle(card);
        Intent next = shadowOf(card).getNextStartedActivity();
        // The card screen's intent starts STTrading for the sale; 12.34 is recorded as 1234 fen.
        settle(Robolectric.buildActivity(com.jalsafen.zyt.dralero.STTrading.class, next).setup().get(), 30);
        List<Ledger.Txn> txns = server.ledger().txns("13900000021");
        assertEquals(1, txns.size());
        assertEquals(1234, txns.get(0).amount);

        // a credit card repaid (business 51), the amounts as CCPBInputAmount leaves them
        server.ledger().card("6222620012345678907", null).credit = true;
        AppContext.deviceStatusFlag = "6222620012345678907";
        AppContext.amount = AppContext.payAmount = "100.00";
        card = Robolectric.buildActivity(com.jalsafen.zyt.dralero.STSwipAndPIN.class,
                new Intent(app, com.jalsafen.zyt.dralero.STSwipAndPIN.class).putExtra("businessType", 51)).setup().get();
        settle(card);
        // Business 51 starts STCCPBTrading with the card screen's intent.
        settle(Robolectric.buildActivity(com.jalsafen.zyt.dralero.STCCPBTrading.class, shadowOf(card).getNextStartedActivity()).setup().get(), 30);
        txns = server.ledger().txns("13900000021");
        // The repayment is the second record, after the sale.
        assertEquals("REPAY 10000", txns.get(1).type + " " + txns.get(1).amount);

        // the key test loads every AID the host lists, two an answer
        server.aidsPerPage(2);
        // Toasts are cleared, so the assertion sees only the key test's toast.
        org.robolectric.shadows.ShadowToast.reset();
        Activity keys = Robolectric.buildActivity(com.jalsafen.zyt.dralero.KeyTestDralero.class).setup().get();
        keys.findViewById(R.id.add_aid_btn).performClick();
        settle(keys, 15);
        assertEquals("IC_PARAMS_FINISH_SUCCESS", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
