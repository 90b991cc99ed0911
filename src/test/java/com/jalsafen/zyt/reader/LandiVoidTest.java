/*
 * Runs one Landi void end to end under Robolectric: a 12.34 sale on an M35, then the order row's
 * void button, the login password on RepealCheck, and the reader's void. The result is checked
 * against the StubServer's ledger and against the order list's header and row. The whole setup is
 * inside the test, so run is only set once the test starts.
 */
package com.jalsafen.zyt.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardHolder;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.Order;
import com.jalsafen.zyt.device.DeviceModel;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.RepealCheck;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSign;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.landi.LDUndoTrading;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A Landi sale voided: RepealCheck (the login password), the reader's void (LDSwipAndPIN 31,
 * LDUndoTrading), then today's orders show it voided and out of the day's total.
 */
@RunWith(RobolectricTestRunner.class)
public class LandiVoidTest {
    private static final String CARD = "6222020200112233449=25121010000";
    private ReaderRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aVoidedSaleLeavesTheDaysTotal() {
        // Cleared before connecting, as in LandiJobsTest's setup.
        com.landicorp.a.a.a.a_2.reset();
        run = new ReaderRun("13800000111");
        run.searchAndConnect(BtSearchLandi.class, DeviceModel.M35);
        CardHolder.present(CARD, "123456", null);
        AppContext.transAmount = "12.34";
        run.start(LDSwipAndPIN.class, new Intent().putExtra("businessType", 21));
        Activity trading = run.follow();
        run.settle();
        Activity sign = run.follow();
        // If this fails, the message names the trading screen and its title.
        assertTrue(trading + ": " + ReaderRun.text(trading, R.id.title), sign instanceof LDSign);

        OrderScreen orders = run.start(OrderScreen.class, new Intent());
        // Before the void, the header counts one sale of 12.34.
        assertEquals("今日交易1笔，共12.34元", ReaderRun.text(orders, R.id.today_deal_text01));
        // the row's void button (hidden) hands the order to RepealCheck
        AppContext.stringD = "622588******9017"; // a card swiped since
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        // The order is read before the click; its orderNo is the retrieval reference the ledger
        // finds the sale by.
        Order o = (Order) list.getAdapter().getItem(0);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        RepealCheck check = (RepealCheck) run.follow();
        ((EditText) check.findViewById(R.id.repeal_check_password)).setText("abc12345");
        check.findViewById(R.id.check_sure).performClick();
        run.settle();
        // The first follow passes the screen after RepealCheck; the second must reach
        // LDUndoTrading.
        run.follow();
        Activity undo = run.follow();
        assertTrue(undo instanceof LDUndoTrading);
        run.settle();
        assertEquals("VOIDED", run.server.ledger().txnByRrn(o.orderNo).status);

        orders = run.start(OrderScreen.class, new Intent());
        // Once voided, the sale drops out of the header (zero sales, 0.00), while the row still
        // lists it with its status text.
        assertEquals("今日交易0笔，共0.00元", ReaderRun.text(orders, R.id.today_deal_text01));
        assertEquals("已撤销", ReaderRun.text(orders, R.id.order_status));
    }
}
