package com.jalsafen.zyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardHolder;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.bbpos.BBPOSSwipAndPIN;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.BTBBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.me11.KeyTestME11;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Newland ME30 and ME11 and the BBPOS M188 and M1210 readers' jobs through their own screens and reader code, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewlandBbposJobsTest {
    private static final String USER = "13900000031";
    private StubServer server;

    @Before
    public void loggedIn() {
        server = StubServer.start();
        server.pointAppHere();
        server.ledger().register(USER, "pass3100");
        Ledger.Session s = server.ledger().login(USER, "pass3100");
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setLkValue(app, s.loginKey);
        AppContext.setMkValue(app, s.macKey);
        AppContext.setOcValue(app, s.operatorCode);
        AppContext.setDeviceUid(app, USER);
        AppContext.setTfjDeviceUid(app, "866123456789012"); // the phone's fingerprint, as UIAppStart keeps it
        AppContext.setLoginDate(app, "20261214");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** An audio reader of this model goes into the headset jack: the app starts its initialisation, which runs. */
    private static Activity plugIn(DeviceModel model, Class<?> initialisation, int settles) throws Exception {
        // each test has a new application; the Newland checker's shared controller would listen on an earlier one's
        java.lang.reflect.Field shared = com.jalsafen.zyt.widget.NewLandDeviceChecker.class.getDeclaredField("controller");
        shared.setAccessible(true);
        shared.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setConnectStyle(app, model);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.switchDevice(home, model);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        ReaderJobsTest.settle(home, 5);
        Activity init = next(home);
        assertEquals(initialisation, init.getClass());
        ReaderJobsTest.settle(init, settles);
        return init;
    }

    private static Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Bluetooth reader in range, as a discovery finds it. */
    private static void found(String name, String address) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    /** ME30 chosen, found by a Bluetooth search, connected; its initialisation signs in and loads the keys. */
    private void me30Ready() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setConnectStyle(app, DeviceModel.ME30);
        AppContext.switchDevice(Robolectric.buildActivity(Activity.class).setup().get(), DeviceModel.ME30);
        Activity search = Robolectric.buildActivity(BtSearchNewLand.class).setup().get();
        search.findViewById(R.id.choose_blue_start).performClick();
        ReaderJobsTest.settle(search, 3);
        found("ME30-0001", "00:0E:0E:30:00:01");
        ReaderJobsTest.settle(search, 2);
        ListView list = search.findViewById(R.id.choose_blue_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ReaderJobsTest.settle(search);
        Activity init = next(search);
        assertEquals(InitializationNewLand.class, init.getClass());
        ReaderJobsTest.settle(init, 15);
        assertTrue(ReaderJobsTest.screenText(init), ReaderJobsTest.screenText(init).contains("初始化成功"));
    }

    /** The presented card and its PIN on the ME30 for this business (21 sale, 31 void, 41 balance): the screen that follows. */
    private Activity onReader(int businessType) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NLSwipAndPIN.class).putExtra("businessType", businessType);
        Activity card = Robolectric.buildActivity(NLSwipAndPIN.class, i).setup().get();
        ReaderJobsTest.settle(card);
        Activity next = next(card);
        ReaderJobsTest.settle(next, 30);
        return next;
    }

    @Test
    public void me30SaleThenAWrongPinRefused() throws Exception {
        me30Ready();
        AppContext.transAmount = "12.34";
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        Activity trading = onReader(21);
        List<Ledger.Txn> txns = server.ledger().txns(USER);
        assertEquals(ReaderJobsTest.screenText(trading), 1, txns.size());
        assertEquals(1234, txns.get(0).amount);
        assertEquals("12.34", AppContext.stateJ);

        AppContext.transAmount = "5.00";
        CardHolder.present("6222021234567890123=25121010000", "111111", null);
        trading = onReader(21);
        assertEquals(1, server.ledger().txns(USER).size());
        assertTrue(ReaderJobsTest.screenText(trading), ReaderJobsTest.screenText(trading).contains("交易失败"));
    }

    /** A chip card's sale on the ME30: the field 55 that NLTrading hands to the signature gives the card's AID (4F) its length in bytes. */
    @Test
    public void me30ChipSaleHandsAWellFormedAidToTheSignature() throws Exception {
        me30Ready();
        AppContext.transAmount = "12.34";
        CardHolder.present("6228481234567890123=27011010000", "112233", "9F260811223344556677889F2701809F101307010103A0A000010A010000000000C0FF4D2C9F3704123456789F36020001950500000000009A032612149C01009F02060000000040005F2A02015682027C009F1A0201569F03060000000000009F3303E0E9C89F34034203005F340101");
        Activity trading = onReader(21);
        Intent sign = shadowOf(trading).getNextStartedActivity();
        assertEquals(ReaderJobsTest.screenText(trading), com.jalsafen.zyt.ui.newland.NLSign.class.getName(), sign.getComponent().getClassName());
        String aid = com.jalsafen.utils.iso8583.codec.IsoUtils.bytesToHex("A000000333010101".getBytes());
        assertTrue(sign.getStringExtra("field55ForSign"), sign.getStringExtra("field55ForSign").contains("4F10" + aid));
    }

    /** That chip sale signed on a new signature (NLSign, six strokes): the upload carries the sale's field 55. */
    @Test
    public void me30ChipSaleSignatureCarriesItsField55() throws Exception {
        me30Ready();
        AppContext.transAmount = "12.34";
        CardHolder.present("6228481234567890123=27011010000", "112233", "9F260811223344556677889F2701809F101307010103A0A000010A010000000000C0FF4D2C9F3704123456789F36020001950500000000009A032612149C01009F02060000000040005F2A02015682027C009F1A0201569F03060000000000009F3303E0E9C89F34034203005F340101");
        Intent sign = shadowOf(onReader(21)).getNextStartedActivity();
        Activity pad = Robolectric.buildActivity(com.jalsafen.zyt.ui.newland.NLSign.class, sign).setup().get();
        ReaderJobsTest.settle(pad, 1);
        android.view.View v = pad.findViewById(R.id.es_canvas_02);
        com.jalsafen.ttfzf.Launch.sign(v);
        // the default graphics mode does not measure the hint the strokes cross (the native mode's own
        // sandbox would load JbigTools' library a second time in this JVM), so the pad is told they did
        java.lang.reflect.Field crossed = com.jalsafen.zyt.widget.ElecSign.class.getDeclaredField("textTouched");
        crossed.setAccessible(true);
        crossed.set(v, true);
        pad.findViewById(R.id.sign_sure).performClick();
        ReaderJobsTest.settle(pad, 10);
        Ledger.Txn sale = server.ledger().txnByRrn(sign.getStringExtra("retrievalReferenceNumber"));
        assertEquals(sign.getStringExtra("field55ForSign"), sale.icData);
    }

    /** Balance on the ME30: the card and PIN on the reader, the query through the stand-in server, the card's balance shown. */
    @Test
    public void me30BalanceQuery() throws Exception {
        me30Ready();
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        Activity query = onReader(41);
        List<Ledger.Txn> txns = server.ledger().txns(USER);
        assertEquals(ReaderJobsTest.screenText(query), "BALANCE", txns.get(0).type);
        long fen = server.ledger().existingCard("6222021234567890123").balance;
        assertTrue(ReaderJobsTest.screenText(query), ReaderJobsTest.screenText(query).contains(new java.math.BigDecimal(fen).movePointLeft(2).toPlainString()));
        assertTrue(ReaderJobsTest.screenText(query), ReaderJobsTest.screenText(query).contains("622202*********0123"));
    }

    /** A ME30 sale voided on the reader (NLSwipAndPIN 31, what RepealCheck starts; NLUndoTrading): the sale is VOIDED. */
    @Test
    public void me30SaleVoided() throws Exception {
        me30Ready();
        AppContext.transAmount = "30.00";
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        onReader(21);
        Ledger.Txn sale = server.ledger().txns(USER).get(0);
        // what the order's void leaves for the void screen (no row of the order list offers it)
        AppContext.retrievalReferenceNumber = sale.rrn;
        AppContext.sourceBatchNo = sale.batchNo;
        AppContext.sourcePosRequestId = sale.traceNo;
        AppContext.transAmount = com.jalsafen.zyt.util.CommonUtils.amountToCents("30.00");
        Activity undo = onReader(31);
        assertEquals("VOIDED", server.ledger().txnByRrn(sale.rrn).status);
        assertTrue(ReaderJobsTest.screenText(undo), undo instanceof com.jalsafen.zyt.ui.newland.NLUndoTrading);
    }

    /** M188 chosen, found by its Bluetooth scan, connected; its initialisation signs the terminal in (/mes/bb/si). */
    private void m188Ready() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setConnectStyle(app, DeviceModel.M188);
        AppContext.switchDevice(Robolectric.buildActivity(Activity.class).setup().get(), DeviceModel.M188);
        Activity search = Robolectric.buildActivity(BtSearchBTbbpos.class).setup().get();
        search.findViewById(R.id.choose_blue_start).performClick();
        ReaderJobsTest.settle(search, 3);
        found("M188-0001", "00:0B:CE:18:80:01");
        ReaderJobsTest.settle(search, 2);
        ListView list = search.findViewById(R.id.choose_blue_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ReaderJobsTest.settle(search);
        Activity init = next(search);
        assertEquals(InitializationBBPOS_BT.class, init.getClass());
        ReaderJobsTest.settle(init, 10);
        assertTrue(ReaderJobsTest.screenText(init), ReaderJobsTest.screenText(init).contains("初始化成功"));
    }

    private Activity m188Pay(String pin) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BTbbposSwipAndPIN.class).putExtra("businessType", 21);
        Activity card = Robolectric.buildActivity(BTbbposSwipAndPIN.class, i).setup().get();
        ReaderJobsTest.settle(card);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.input_pwd_32)).setText(pin);
        d.findViewById(R.id.pwd_ok_btn_14).performClick();
        ReaderJobsTest.settle(card);
        Activity trading = next(card);
        ReaderJobsTest.settle(trading, 20);
        return trading;
    }

    @Test
    public void m188SaleThenAWrongPinRefused() throws Exception {
        m188Ready();
        AppContext.transAmount = "000000002000";
        CardHolder.present("6225881234567890=26011010000", "246810", null);
        Activity trading = m188Pay("246810");
        List<Ledger.Txn> txns = server.ledger().txns(USER);
        assertEquals(ReaderJobsTest.screenText(trading), 1, txns.size());
        assertEquals(2000, txns.get(0).amount);
        assertEquals(BTBBPOSSign.class.getName(), shadowOf(trading).getNextStartedActivity().getComponent().getClassName());

        AppContext.transAmount = "000000000800";
        trading = m188Pay("999999");
        assertEquals(1, server.ledger().txns(USER).size());
        assertTrue(ReaderJobsTest.screenText(trading), ReaderJobsTest.screenText(trading).contains("交易失败"));
    }

    /** Two M188 readers come into range at once: the search lists both. */
    @Test
    public void m188SearchListsEveryReaderFound() throws Exception {
        AppContext.setConnectStyle(RuntimeEnvironment.getApplication(), DeviceModel.M188);
        AppContext.switchDevice(Robolectric.buildActivity(Activity.class).setup().get(), DeviceModel.M188);
        Activity search = Robolectric.buildActivity(BtSearchBTbbpos.class).setup().get();
        search.findViewById(R.id.choose_blue_start).performClick();
        ReaderJobsTest.settle(search, 3);
        found("M188-0001", "00:0B:CE:18:80:01");
        found("M188-0002", "00:0B:CE:18:80:02");
        ReaderJobsTest.settle(search, 2);
        ListView list = search.findViewById(R.id.choose_blue_listview);
        assertEquals(2, list.getAdapter().getCount());
        search.findViewById(R.id.choose_blue_start).performClick(); // the search stopped
        ReaderJobsTest.settle(search, 1);
    }

    /** A credit card added (CCPBAddOneCard leaves it in deviceStatusFlag) and an amount typed: the M188 screens show that card. */
    @Test
    public void m188RepaymentShowsTheCardAdded() throws Exception {
        m188Ready();
        AppContext.deviceStatusFlag = "6222620012345678907";
        AppContext.displayCardNo = null;
        Activity input = Robolectric.buildActivity(com.jalsafen.zyt.ui.common.CCPBInputAmount.class).setup().get();
        assertEquals("6222620012345678907", ((android.widget.TextView) input.findViewById(R.id.amount_cardno)).getText().toString());
        ((android.widget.EditText) input.findViewById(R.id.ccpb_input_edit)).setText("100");
        input.findViewById(R.id.amount_next).performClick();
        ReaderJobsTest.settle(input);
        Activity card = next(input);
        ReaderJobsTest.settle(card);
        android.app.Dialog pin = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // 信用卡卡号 on the PIN dialog
        assertEquals("622262*********8907", ((android.widget.TextView) pin.findViewById(R.id.card_number132)).getText().toString());
    }

    /** The phone-side PIN dialog of a card screen: the PIN typed, confirmed; the trading screen it starts. */
    private Activity payWithPhonePin(Class<? extends Activity> cardScreen, String pin) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cardScreen).putExtra("businessType", 21);
        Activity card = Robolectric.buildActivity(cardScreen, i).setup().get();
        ReaderJobsTest.settle(card);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.input_pwd_32)).setText(pin);
        d.findViewById(R.id.pwd_ok_btn_14).performClick();
        ReaderJobsTest.settle(card);
        Activity trading = next(card);
        ReaderJobsTest.settle(trading, 20);
        return trading;
    }

    @Test
    public void me11PluggedInitialisedThenSale() throws Exception {
        plugIn(DeviceModel.ME11, InitializationME11.class, 15);
        assertTrue(AppContext.getTerminalCode(), !AppContext.getTerminalCode().isEmpty());

        AppContext.transAmount = "000000003300";
        CardHolder.present("6228480012345678903=27051010000", "112233", null);
        Activity trading = payWithPhonePin(ME11SwipAndPIN.class, "112233");
        List<Ledger.Txn> txns = server.ledger().txns(USER);
        assertEquals(ReaderJobsTest.screenText(trading), 1, txns.size());
        assertEquals(3300, txns.get(0).amount);
    }

    /** The ME11's initialisation shows its result until the user goes back; initialised again, it goes on from the trace number the reader keeps. */
    @Test
    public void me11InitialisationShowsItsResultAndKeepsTheTraceNumber() throws Exception {
        Activity init = plugIn(DeviceModel.ME11, InitializationME11.class, 15);
        assertTrue(ReaderJobsTest.screenText(init), !init.isFinishing() && ReaderJobsTest.screenText(init).contains("初始化成功"));

        AppContext.transAmount = "000000003300";
        CardHolder.present("6228480012345678903=27051010000", "112233", null);
        payWithPhonePin(ME11SwipAndPIN.class, "112233");
        ReaderJobsTest.settle(Robolectric.buildActivity(InitializationME11.class).setup().get(), 15);
        AppContext.transAmount = "000000001550";
        CardHolder.present("6228480012345678903=27051010000", "112233", null);
        payWithPhonePin(ME11SwipAndPIN.class, "112233");
        List<Ledger.Txn> txns = server.ledger().txns(USER);
        assertEquals(2, txns.size());
        assertTrue(txns.get(0).traceNo + " " + txns.get(1).traceNo, !txns.get(0).traceNo.equals(txns.get(1).traceNo));
    }

    /** The ME11's key test loads every CA key the host lists, four or two, then reports the download finished. */
    @Test
    public void me11KeyTestLoadsAsManyKeysAsTheHostLists() throws Exception {
        plugIn(DeviceModel.ME11, InitializationME11.class, 15);
        Activity keys = Robolectric.buildActivity(KeyTestME11.class).setup().get();
        for (String[] listed : new String[][] { { "01", "02", "03", "04" }, { "05", "06" } }) {
            server.caKeyIndexes(listed);
            ShadowToast.reset();
            keys.findViewById(R.id.add_pk_btn).performClick();
            ReaderJobsTest.settle(keys, 15);
            assertEquals("IC_PK_FINISH_SUCCESS", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The ME11's and the ME30's key tests load every AID the host lists, two an answer, then report the download finished. */
    @Test
    public void keyTestsLoadTheAidsTheHostListsOverPages() throws Exception {
        server.aidsPerPage(2);
        plugIn(DeviceModel.ME11, InitializationME11.class, 15);
        aidsLoaded(KeyTestME11.class);
        me30Ready();
        aidsLoaded(com.jalsafen.zyt.ui.newland.KeyTestNewLand.class);
    }

    private void aidsLoaded(Class<? extends Activity> type) throws InterruptedException {
        Activity keys = Robolectric.buildActivity(type).setup().get();
        ShadowToast.reset();
        keys.findViewById(R.id.add_aid_btn).performClick();
        ReaderJobsTest.settle(keys, 15);
        assertEquals(type.getSimpleName(), "IC_PARAMS_FINISH_SUCCESS", ShadowToast.getTextOfLatestToast());
    }

    /** M1210 plugged into the jack: its serial read from the reader, the terminal signed in, the result shown until the user goes back; a sale, then a wrong PIN refused. */
    @Test
    public void m1210PluggedInitialisedThenSaleAndAWrongPin() throws Exception {
        Activity init = plugIn(DeviceModel.M1210, InitializationBBPOS.class, 10);
        assertTrue(ReaderJobsTest.screenText(init), !init.isFinishing() && ReaderJobsTest.screenText(init).contains("初始化成功"));
        assertEquals("FFFF1210D004", AppContext.getSerialNumber());
        assertTrue(AppContext.getTerminalCode(), !AppContext.getTerminalCode().isEmpty());

        AppContext.transAmount = AppContext.transAmountFormatted = "18.00";
        CardHolder.present("6228480012345678903=27051010000", "112233", null);
        Activity trading = payWithPhonePin(BBPOSSwipAndPIN.class, "112233");
        List<Ledger.Txn> txns = server.ledger().txns(USER);
        assertEquals(ReaderJobsTest.screenText(trading), 1, txns.size());
        assertEquals(1800, txns.get(0).amount);

        AppContext.transAmount = AppContext.transAmountFormatted = "5.00";
        CardHolder.present("6228480012345678903=27051010000", "000000", null);
        trading = payWithPhonePin(BBPOSSwipAndPIN.class, "000000");
        assertEquals(1, server.ledger().txns(USER).size());
        assertTrue(ReaderJobsTest.screenText(trading), ReaderJobsTest.screenText(trading).contains("密码错误"));
    }

    /** The ME11 read counts reported on /mes/masc/sm by ME11StatisticService (UIAppStart starts it 12 hours after the last report), whose time UIAppStart then counts from. */
    @Test
    public void me11StatisticsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.onDeviceSuccess(app);
        AppContext.onDeviceSuccess(app);
        AppContext.onDeviceFailure(app);
        Robolectric.buildService(com.jalsafen.zyt.service.ME11StatisticService.class, new Intent()).create().startCommand(0, 1);
        for (int i = 0; i < 100 && AppContext.getMsSuccessCount() != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, AppContext.getMsSuccessCount());
        assertTrue(String.valueOf(AppContext.getMsgSendStartTime()), System.currentTimeMillis() - AppContext.getMsgSendStartTime() < 60000);
    }
}
