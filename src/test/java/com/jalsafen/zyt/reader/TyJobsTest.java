package com.jalsafen.zyt.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardHolder;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.InitializationTy;
import com.jalsafen.zyt.ty.TYSign;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ty.TYTrading;
import com.whty.lfmposlib.api.LFMposApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The TY633 reader's jobs: connect and initialise, then pay by card through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TyJobsTest {
    private static final String CARD = "6222020200112233449=25121010000";
    private ReaderRun run;

    @Before
    public void connectAndInitialise() {
        LFMposApi.reset();
        run = new ReaderRun("13800000102");
        Activity init = run.searchAndConnect(BtSearchTy.class, DeviceModel.TY);
        assertTrue(init instanceof InitializationTy);
        assertEquals("初始化成功", ReaderRun.text(init, R.id.initialing_label));
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void signInLoadsTheServersKeysIntoTheReader() {
        Ledger.Terminal t = run.server.ledger().terminal(AppContext.getTerminalCode());
        assertArrayEquals(CardHolder.hex(t.macKey), LFMposApi.macKey());
        assertArrayEquals(CardHolder.hex(t.pinKey), LFMposApi.pinKey());
    }

    @Test
    public void cardSaleIsRecordedAndAWrongPinIsRefused() {
        Activity sign = pay("12.34", "123456");
        assertTrue(sign instanceof TYSign);
        assertEquals("12.34", ReaderRun.text(sign, R.id.amount));
        List<Ledger.Txn> txns = run.server.ledger().txns(run.session.user);
        assertEquals(1, txns.size());
        assertEquals(1234, txns.get(0).amount);
        assertEquals("SUCCESS", txns.get(0).status);

        pay("5.00", "111111");
        assertTrue(run.current instanceof TYTrading);
        assertEquals(1, run.server.ledger().txns(run.session.user).size());
    }

    /**
     * A sale voided (the swipe screen for business 31 with the original card, VoidTransactionActivity; the order's
     * data as its list row would leave it), then the balance (business 41) shows the money back.
     */
    @Test
    public void aVoidedSaleIsRefundedAndTheBalanceShowsIt() {
        pay("12.34", "123456");
        Ledger.Txn sale = run.lastTxn();
        AppContext.retrievalReferenceNumber = sale.rrn;
        AppContext.sourceBatchNo = sale.batchNo;
        AppContext.sourcePosRequestId = sale.traceNo;
        AppContext.valueV = "000000001234";
        AppContext.stringD = "622202*********3449";
        // another card, swiped or inserted: no PIN asked, back to the orders, the sale stands
        for (String ic : new String[] { null, "5F340101" }) {
            CardHolder.present("6225881234567890=26011010000", "123456", ic);
            run.start(TYSwipAndPIN.class, new Intent().putExtra("businessType", 31));
            assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            assertTrue(run.follow() instanceof com.jalsafen.zyt.ui.common.OrderScreen);
            assertEquals("SUCCESS", sale.status);
        }
        CardHolder.present(CARD, "123456", null);
        run.start(TYSwipAndPIN.class, new Intent().putExtra("businessType", 31));
        assertTrue(run.pinAndGoOn() instanceof com.jalsafen.zyt.ty.VoidTransactionActivity);
        assertEquals("VOIDED", sale.status);

        run.start(TYSwipAndPIN.class, new Intent().putExtra("businessType", 41));
        Activity balance = run.pinAndGoOn();
        assertEquals("￥50000.00", ReaderRun.text(balance, R.id.balance));
        assertEquals("622202*********3449", ReaderRun.text(balance, R.id.balance_cardno));
    }

    /** The repayment and recharge, with the PIN in the app's dialog. */
    @Test
    public void repaymentAndRechargeAreRecorded() {
        CardHolder.present(CARD, "123456", null);
        assertTrue(run.repay("100.00") instanceof com.jalsafen.zyt.ty.TYCCPBTrading);
        assertEquals(10000, run.lastTxn().amount);
        assertEquals("6225880123456789017", run.lastTxn().target);
        assertTrue(run.recharge("13800138000") instanceof com.jalsafen.zyt.ty.TYMRTrading);
        assertEquals("RECHARGE", run.lastTxn().type);
        assertEquals("13800138000", run.lastTxn().target);
    }

    /** A sale whose PIN dialog is left empty still takes the reader's next trace number before the trade. */
    @Test
    public void aSaleWithoutAPinTakesTheNextTraceNumber() {
        pay("12.34", "123456");
        int trace = Integer.parseInt(AppContext.traceNo);
        CardHolder.present(CARD, "", null);
        AppContext.transAmount = "5.00";
        run.start(TYSwipAndPIN.class, new Intent().putExtra("businessType", 21));
        assertTrue(run.pinAndGoOn() instanceof TYTrading);
        assertEquals(trace + 1, Integer.parseInt(AppContext.traceNo));
    }

    /** Amount on ConsumeScreen (transAmount), card and PIN on the reader, then the trading screen; returns where it ends. */
    private Activity pay(String amount, String pin) {
        CardHolder.present(CARD, pin, null);
        AppContext.transAmount = amount;
        Intent pay = new Intent();
        pay.putExtra("businessType", 21);
        run.start(TYSwipAndPIN.class, pay);
        // the PIN is typed in the app's dialog (its rows labelled) and encrypted by the reader
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("金额 " + amount, ((android.widget.TextView) d.findViewById(R.id.amount_title32)).getText() + " "
                + ((android.widget.TextView) d.findViewById(R.id.amount_value32)).getText());
        assertEquals("卡号", ((android.widget.TextView) d.findViewById(R.id.card_title132)).getText().toString());
        assertTrue(run.pinAndGoOn() instanceof TYTrading);
        Activity next = run.follow();
        return next == null ? run.current : next;
    }
}
