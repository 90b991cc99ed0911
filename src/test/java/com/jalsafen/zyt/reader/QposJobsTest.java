package com.jalsafen.zyt.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dspread.xpos.a_2;
import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardHolder;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPInitializationQpos;
import com.jalsafen.zyt.qpos.QPSign;
import com.jalsafen.zyt.qpos.QPSwipAndPIN;
import com.jalsafen.zyt.qpos.QPTrading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The QPOS A19 reader's jobs: found by the phone's Bluetooth discovery, connected and initialised, then
 * a card sale through the stand-in server (its screen's card animations once kept the looper busy for
 * ever: the run pauses the choreographer, see ReaderRun).
 */
@RunWith(RobolectricTestRunner.class)
public class QposJobsTest {
    private static final String CARD = "6222020200112233449=25121010000";
    private ReaderRun run;

    @Before
    public void connectAndInitialise() {
        a_2.reset();
        run = new ReaderRun("13800000103");
        AppContext.xposApi = a_2.c(a_2.c.BLUETOOTH_2Mode); // as the home page makes it with QPOS chosen
        run.inRange = ShadowBluetoothDevice.newInstance("20:19:0A:0B:0C:5A"); // the reader connects where discovery found it
        Shadows.shadowOf(run.inRange).setName("MPOS-A19");
        Activity init = run.searchAndConnect(QPBtSearchQpos.class, DeviceModel.Qpos);
        assertTrue(init instanceof QPInitializationQpos);
        run.settle();
        assertEquals(1604, Shadows.shadowOf(init).getResultCode());
    }

    @After
    public void stop() {
        run.stop();
    }

    /** The initialisation shows its result until 返回, which goes on with the 1604 result. */
    @Test
    public void initialisationShowsItsResultUntilBack() {
        Activity init = run.current;
        assertFalse(init.isFinishing());
        assertEquals("初始化成功", ReaderRun.text(init, R.id.initialing_label));
        init.findViewById(R.id.back).performClick();
        assertTrue(init.isFinishing());
    }

    @Test
    public void cardSaleIsRecordedAndAWrongPinIsRefused() {
        Ledger.Terminal t = run.server.ledger().terminal(AppContext.getTerminalCode());
        // the QPOS code loads one half of the (double-length, equal-halved) key
        assertArrayEquals(java.util.Arrays.copyOf(CardHolder.hex(t.macKey), 8), a_2.macKey());
        Activity sign = pay("12.34", "123456");
        assertTrue(sign instanceof QPSign);
        assertEquals("12.34", ReaderRun.text(sign, R.id.amount));
        assertEquals(1234, run.server.ledger().txns(run.session.user).get(0).amount);

        Activity refused = pay("5.00", "111111");
        assertTrue(refused instanceof QPTrading);
        assertEquals("密码错误", ReaderRun.text(refused, R.id.fail_reason));
        assertEquals(1, run.server.ledger().txns(run.session.user).size());
    }

    /** The repayment and recharge, their MACs through the QPOS SDK. */
    @Test
    public void repaymentAndRechargeAreRecorded() {
        CardHolder.present(CARD, "123456", null);
        assertTrue(run.repay("100.00") instanceof com.jalsafen.zyt.qpos.QPCCPBTrading);
        assertEquals(10000, run.lastTxn().amount);
        assertEquals("6225880123456789017", run.lastTxn().target);
        assertTrue(run.recharge("13800138000") instanceof com.jalsafen.zyt.qpos.QPMRTrading);
        assertEquals("RECHARGE", run.lastTxn().type);
    }

    /** After a sale, the card's balance (QPBalanceQuery) and the sale voided (QPUndoTrading), their MACs through the QPOS reader. */
    @Test
    public void balanceAfterASaleAndTheSaleVoided() {
        pay("12.34", "123456");
        run.start(QPSwipAndPIN.class, new Intent().putExtra("businessType", 41));
        Activity balance = run.follow();
        run.settle();
        run.settle();
        assertEquals(ReaderRun.text(balance, R.id.transaction_result), "￥49987.66", ReaderRun.text(balance, R.id.balance));
        Ledger.Txn sale = run.server.ledger().txns(run.session.user).get(0);
        voidOnTheReader(sale, "622202******3449");
        assertEquals("VOIDED", run.server.ledger().txnByRrn(sale.rrn).status);
    }

    /** A void swiped with another card than the sale's: cancelled, the sale stays. */
    @Test
    public void voidWithAnotherCardIsRefused() {
        pay("12.34", "123456");
        Ledger.Txn sale = run.server.ledger().txns(run.session.user).get(0);
        voidOnTheReader(sale, "622202******1111");
        assertEquals("SUCCESS", run.server.ledger().txnByRrn(sale.rrn).status);
    }

    /** On QPOS: a sale of 10000 yuan (typed without fen) by a new card goes through the holder's check (data, then the texted code). */
    @Test
    public void bigSaleOfANewCardIsChargedAfterTheHoldersCheck() {
        CardHolder.present(CARD, "123456", null);
        AppContext.transAmount = "10000"; // typed in whole yuan
        run.start(QPSwipAndPIN.class, new Intent().putExtra("businessType", 21));
        Activity trading = run.follow();
        run.settle();
        assertTrue(run.follow() instanceof com.jalsafen.zyt.ui.common.TransCardHolderVerify);
        int[] boxes = { R.id.cvv2_et_0, R.id.card_valid_date_et_21, R.id.card_holder_id_et_01, R.id.phone_no_et_03 };
        assertTrue(run.answerHolderCheck(trading, boxes, "123", "2512", "11010519491231002X", "13900000099")
                instanceof com.jalsafen.zyt.ui.common.TransCardHolderVerify);
        assertTrue(run.answerHolderCheck(trading, new int[] { R.id.check_code_et_6 }, run.textedCode()) instanceof QPSign);
        assertEquals(1000000, run.lastTxn().amount);
    }

    /** Amount on ConsumeScreen (transAmount), card and PIN on the reader, then the trading screen; returns where it ends. */
    private Activity pay(String amount, String pin) {
        CardHolder.present(CARD, pin, null);
        AppContext.transAmount = amount;
        run.start(QPSwipAndPIN.class, new Intent().putExtra("businessType", 21));
        assertTrue(run.follow() instanceof QPTrading);
        run.settle();
        Activity next = run.follow();
        return next == null ? run.current : next;
    }

    /** The void of this 12.34 sale, as the order row's void button leaves it, swiped with a card masked so. */
    private void voidOnTheReader(Ledger.Txn sale, String maskedCard) {
        AppContext.retrievalReferenceNumber = sale.rrn;
        AppContext.sourceBatchNo = sale.batchNo;
        AppContext.sourcePosRequestId = sale.traceNo;
        AppContext.amount = AppContext.stateI = "000000001234";
        AppContext.stringD = maskedCard;
        run.start(QPSwipAndPIN.class, new Intent().putExtra("businessType", 31));
        run.follow();
        run.settle();
    }
}
