package com.jalsafen.zyt.jmn;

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

    /** Part E: repayment of a credit card, paid with a card on the reader. */
    @Test
    public void creditCardRepaymentIsRecordedForTheChosenCard() {
        CardHolder.present(CARD, "123456", null);
        assertTrue(run.repay("250.50") instanceof com.jalsafen.zyt.ui.landi.LDCCPBTrading);
        Ledger.Txn repay = run.lastTxn();
        assertEquals("REPAY", repay.type);
        assertEquals(25050, repay.amount);
        assertEquals("6225880123456789017", repay.target);
    }

    /** Part E: a mobile recharge (quoted by the server), paid with a card on the reader. */
    @Test
    public void mobileRechargeIsRecordedForTheNumber() {
        CardHolder.present(CARD, "123456", null);
        assertTrue(run.recharge("13800138000") instanceof com.jalsafen.zyt.ui.landi.LDMRTrading);
        Ledger.Txn recharge = run.lastTxn();
        assertEquals("RECHARGE", recharge.type);
        assertEquals(5000, recharge.amount);
        assertEquals("13800138000", recharge.target);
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
