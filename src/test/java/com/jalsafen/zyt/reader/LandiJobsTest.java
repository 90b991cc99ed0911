package com.jalsafen.zyt.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardHolder;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.LDSign;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.landi.LDTrading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

/** The Landi M35 reader's jobs: connect and initialise, then pay by card through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LandiJobsTest {
    private static final String CARD = "6222020200112233449=25121010000";
    private ReaderRun run;

    @Before
    public void connectAndInitialise() {
        com.landicorp.a.a.a.a_2.reset();
        run = new ReaderRun("13800000101");
        Activity init = run.searchAndConnect(BtSearchLandi.class, DeviceModel.M35);
        assertTrue(init instanceof InitializationLandi);
        assertEquals("初始化成功", ReaderRun.text(init, R.id.initialing_label));
    }

    @After
    public void stop() {
        AppContext.isBigBank = false;
        run.stop();
    }

    @Test
    public void signInLoadsTheServersKeysIntoTheReader() {
        Ledger.Terminal t = run.server.ledger().terminal(AppContext.getTerminalCode());
        assertArrayEquals(CardHolder.hex(t.macKey), com.landicorp.a.a.a.a_2.macKey());
        assertArrayEquals(CardHolder.hex(t.pinKey), com.landicorp.a.a.a.a_2.pinKey());
    }

    @Test
    public void cardSaleIsRecordedAndAWrongPinIsRefused() {
        Activity sign = pay("12.34", "123456");
        assertTrue(sign instanceof LDSign);
        assertEquals("12.34", ReaderRun.text(sign, R.id.amount));
        List<Ledger.Txn> txns = run.server.ledger().txns(run.session.user);
        assertEquals(1, txns.size());
        assertEquals(1234, txns.get(0).amount);
        assertEquals("SUCCESS", txns.get(0).status);

        pay("5.00", "111111");
        assertTrue(run.current instanceof LDTrading);
        assertEquals(1, run.server.ledger().txns(run.session.user).size());
    }

    /**
     * The app ended (Back on the home page closes the reader's link first) and is opened again: the reader's
     * address is still saved, its link is not, so a recharge connects it again (BtSearchLandi, the saved reader)
     * and goes through.
     */
    @Test
    public void aRechargeAfterTheAppIsOpenedAgainConnectsTheReaderFirst() {
        AppContext.landiApi.a(new com.landicorp.b.a.e.u() {
            @Override
            public void a() {
            }
        });
        com.jalsafen.zyt.util.CommonUtils.linkedModel = null; // as ActivityStack.exitApp leaves it
        CardHolder.present(CARD, "123456", null);
        Activity screen = run.start(com.jalsafen.zyt.ui.common.MobileRechargeScreen.class, new Intent());
        ((android.widget.EditText) screen.findViewById(R.id.phoneno_input_et)).setText("13800138000");
        ((android.widget.Spinner) screen.findViewById(R.id.cz_amount)).setSelection(1);
        screen.findViewById(R.id.next_bt).performClick();
        run.settle();
        Intent search = Shadows.shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity searched = run.follow();
        assertTrue(searched instanceof BtSearchLandi);
        Shadows.shadowOf(screen).receiveResult(search, Shadows.shadowOf(searched).getResultCode(), null);
        run.current = screen;
        run.settle();
        run.follow();
        assertTrue(run.pinAndGoOn() instanceof com.jalsafen.zyt.ui.landi.LDMRTrading);
        assertEquals("RECHARGE", run.lastTxn().type);
    }

    /**
     * The card to repay as CCPBMain's row leaves it (a big bank's: "YB"), the amount and the holder's ID number
     * (last six, sent in 61.1) typed on CCPBInputAmount, paid with a card on the reader.
     */
    @Test
    public void creditCardRepaymentIsRecordedForTheChosenCard() {
        CardHolder.present(CARD, "123456", null);
        run.server.ledger().card("4367420012345678003", null).credit = true; // added for repayment (bankCardNoCheck)
        AppContext.deviceStatusFlag = "4367420012345678003";
        AppContext.deviceModelFlag = "中国建设银行";
        AppContext.isBigBank = true;
        Activity input = run.start(com.jalsafen.zyt.ui.common.CCPBInputAmount.class, new Intent());
        assertEquals("4367420012345678003", ReaderRun.text(input, R.id.amount_cardno));
        ((android.widget.EditText) input.findViewById(R.id.ccpb_input_edit)).setText("250.50");
        ((android.widget.EditText) input.findViewById(R.id.idno_input_et)).setText("310020");
        input.findViewById(R.id.amount_next).performClick();
        assertTrue(run.follow() instanceof LDSwipAndPIN);
        run.settle();
        assertTrue(run.follow() instanceof com.jalsafen.zyt.ui.landi.LDCCPBTrading);
        run.settle();
        Ledger.Txn repay = run.server.ledger().txns(run.session.user).get(0);
        assertEquals("REPAY", repay.type);
        assertEquals(25050, repay.amount);
        assertEquals("4367420012345678003", repay.target);
    }

    /** A mobile recharge (quoted by the server), paid with a card on the reader. */
    @Test
    public void mobileRechargeIsRecordedForTheNumber() {
        CardHolder.present(CARD, "123456", null);
        assertTrue(run.recharge("13800138000") instanceof com.jalsafen.zyt.ui.landi.LDMRTrading);
        Ledger.Txn recharge = run.lastTxn();
        assertEquals("RECHARGE", recharge.type);
        assertEquals(5000, recharge.amount);
        assertEquals("13800138000", recharge.target);
    }

    /**
     * The terminal settles the day's sale: Payment gets the day's orders that the order list holds, computes
     * the totals (field 48) and Paying sends them; UIPayment lists the bill.
     */
    @Test
    public void settledSaleShowsAsASettlementBill() throws Exception {
        pay("12.34", "123456");
        Activity list = run.start(com.jalsafen.zyt.ui.common.OrderScreen.class, new Intent());
        run.settle();
        Activity payment = run.start(com.jalsafen.zyt.ui.common.Payment.class,
                new Intent().putExtra("orders", com.jalsafen.ttfzf.Launch.daysOrders(list)));
        payment.findViewById(R.id.pay_ok).performClick();
        Activity paying = run.follow();
        run.settle();
        assertTrue(paying instanceof com.jalsafen.zyt.ui.common.Paying);
        assertEquals("结算成功", ReaderRun.text(paying, R.id.count_down));
        AppContext.setLtLoginKey(paying, run.session.loginKey); // as UILogin keeps the login's llk
        android.widget.Adapter rows = ((android.widget.ListView) run.start(com.jalsafen.zyt.ui.UIPayment.class, new Intent())
                .findViewById(R.id.sub_pay_list_listview)).getAdapter();
        rows = rows instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) rows).getWrappedAdapter() : rows;
        assertEquals(1, rows.getCount());
        assertEquals("0.07", ((com.jalsafen.utils.client.bean.PaymentVO) rows.getItem(0)).settleFee);
    }

    /** Balance (the swipe screen for business 41, which no button opens) after a sale, then the key test's version. */
    @Test
    public void balanceShowsWhatTheSaleLeftAndTheKeyTestReadsTheReader() {
        pay("12.34", "123456");
        run.start(LDSwipAndPIN.class, new Intent().putExtra("businessType", 41));
        Activity balance = run.follow();
        run.settle();
        assertEquals("￥49987.66", ReaderRun.text(balance, R.id.balance));
        Activity keys = run.start(com.jalsafen.zyt.ui.landi.KeyTestLandi.class, new Intent());
        keys.findViewById(R.id.read_version_btn).performClick();
        run.settle();
        assertTrue(ReaderRun.text(keys, R.id.result_show_01).contains("productModel:M35"));
    }

    /** The key test loads every CA key the host lists, four here, into the reader. */
    @Test
    public void keyTestLoadsAsManyKeysAsTheHostLists() {
        run.server.caKeyIndexes("01", "02", "03", "04");
        Activity keys = run.start(com.jalsafen.zyt.ui.landi.KeyTestLandi.class, new Intent());
        keys.findViewById(R.id.add_pk_btn).performClick();
        run.settle();
        assertEquals(4, com.landicorp.a.a.a.a_2.publicKeyCount());
    }

    /** The key test screens on this reader's API (its own, TY's, QPOS's) load every AID the host lists, two an answer. */
    @Test
    public void keyTestsLoadTheAidsTheHostListsOverPages() {
        run.server.aidsPerPage(2);
        for (Class<? extends Activity> type : java.util.Arrays.asList(com.jalsafen.zyt.qpos.QPKeyTestQpos.class,
                com.jalsafen.zyt.ui.landi.KeyTestLandi.class, com.jalsafen.zyt.ty.KeyTestLandi.class)) {
            org.robolectric.shadows.ShadowToast.reset();
            run.start(type, new Intent()).findViewById(R.id.add_aid_btn).performClick();
            run.settle();
            assertEquals(type.getName(), "IC_PARAMS_FINISH_SUCCESS", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(3, com.landicorp.a.a.a.a_2.aidCount());
        }
    }

    /**
     * A sale of 5000 yuan or more by a card not checked before: the issuer asks for the holder's data
     * (TransCardHolderVerify: a wrong expiry asked again), texts a code to the phone given, and charges the sale.
     * Sales of 10000 yuan make a VIP (CheckVipService, as login starts it): ConsumeScreen's 特权升级 opens VipDialog.
     */
    @Test
    public void bigSaleOfANewCardIsChargedAfterTheHoldersCheck() {
        CardHolder.present("6217001234567890125=26061010000", "111111", null);
        AppContext.transAmount = "10000.00";
        Intent pay = new Intent();
        pay.putExtra("businessType", 21);
        run.start(LDSwipAndPIN.class, pay);
        Activity trading = run.follow();
        run.settle();
        assertTrue(run.follow() instanceof TransCardHolderVerify);
        int[] boxes = { R.id.cvv2_et_0, R.id.card_valid_date_et_21, R.id.card_holder_id_et_01, R.id.phone_no_et_03 };
        int[] code = { R.id.check_code_et_6 };
        // the data, the data again (the wrong expiry first), a wrong code, the code texted
        assertTrue(run.answerHolderCheck(trading, boxes, "123", "2612", "11010519491231002X", "13900000099") instanceof TransCardHolderVerify);
        assertTrue(run.answerHolderCheck(trading, boxes, "123", "2606", "11010519491231002X", "13900000099") instanceof TransCardHolderVerify);
        assertTrue(run.answerHolderCheck(trading, code, "000000") instanceof TransCardHolderVerify);
        assertTrue(run.answerHolderCheck(trading, code, run.textedCode()) instanceof LDSign);
        Ledger.Txn sale = run.server.ledger().txns(run.session.user).get(0);
        assertEquals(1000000, sale.amount);
        assertEquals("6217001234567890125", sale.pan);
        org.robolectric.Robolectric.buildIntentService(com.jalsafen.zyt.service.CheckVipService.class, new Intent()).create().handleIntent();
        Activity consume = run.start(com.jalsafen.zyt.ui.common.ConsumeScreen.class, new Intent());
        assertTrue(consume.findViewById(R.id.vip_click).isEnabled());
        consume.findViewById(R.id.vip_click).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.jalsafen.zyt.widget.VipDialog);
    }

    /** The T0 product open but no limit amount in the server's answer: the amount screen shows no limit left. */
    @Test
    public void amountScreenShowsNoLimitWhenTheOpenProductHasNoLimitAmount() {
        run.server.on("/mes/sec/transPrefix", p -> new org.json.JSONObject().put("resultCode", "00").put("result",
                new org.json.JSONObject().put("flag", "1").put("openProduct", "true").put("limitAmount", "")
                        .put("DF42", "T0").put("settleType", "T0T1")).toString());
        Activity consume = run.start(com.jalsafen.zyt.ui.common.ConsumeScreen.class, new Intent());
        assertEquals("剩余额度.00元", ((android.widget.EditText) consume.findViewById(R.id.consume_input_edit)).getHint().toString());
    }

    /** An ME11 reader linked but not initialised: signing today's sale again only asks for the reader's initialisation. */
    @Test
    public void signingAgainWithAnUninitialisedMe11AsksToInitialiseIt() {
        pay("12.34", "123456");
        Activity list = run.start(com.jalsafen.zyt.ui.common.OrderScreen.class, new Intent());
        AppContext.setDeviceModel(list, DeviceModel.ME11);
        AppContext.setDeviceInitialized(list, false);
        AppContext.deviceConnected = true;
        try {
            ((android.widget.ListView) list.findViewById(R.id.order_list)).getChildAt(0).findViewById(R.id.signAgain).performClick();
        } finally {
            AppContext.deviceConnected = false;
        }
        assertEquals(list.getString(R.string.init_device_tips), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Amount on ConsumeScreen (transAmount), card and PIN on the reader, then the trading screen; returns where it ends. */
    private Activity pay(String amount, String pin) {
        CardHolder.present(CARD, pin, null);
        AppContext.transAmount = amount;
        Intent pay = new Intent();
        pay.putExtra("businessType", 21);
        run.start(LDSwipAndPIN.class, pay);
        assertTrue(run.follow() instanceof LDTrading);
        run.settle();
        Activity next = run.follow();
        return next == null ? run.current : next;
    }
}
