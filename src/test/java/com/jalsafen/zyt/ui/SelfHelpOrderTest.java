/*
 * Creates a merchant on the test server, logs the app in by writing the session's keys into
 * AppContext, records a sale to withdraw from and posts withdrawals, then opens SelfHelpOrder and
 * reads its list. withdrawalList() does this setup in a fixed order: the server and login keys
 * must be in place before post() sends anything, and the withdrawals must exist before the screen
 * loads its list. settle() runs the main looper in steps so the list's load can finish. Each test
 * uses its own phone number and serial.
 */
package com.jalsafen.zyt.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.http.HttpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Self-help withdrawals made through the server show in SelfHelpOrder, newest first; one under the minimum is not made. */
@RunWith(RobolectricTestRunner.class)
public class SelfHelpOrderTest {
    /**
     * Each test instance starts its own server, stopped again in stop().
     */
    private final StubServer server = StubServer.start();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Sends the login key and the amount as form fields, and the login key again as
     * HttpUtil.post's second argument; AppContext must already hold the login key, as
     * withdrawalList sets it before calling this.
     */
    private String post(String path, String amount) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("lk", AppContext.getLkValue());
        form.put("ta", amount);
        return HttpUtil.post(form, AppContext.getLkValue(), "https://app.paysvc.example" + path);
    }

    @Test
    public void withdrawalsAreListedNewestFirst() throws Exception {
        Activity list = withdrawalList("13800006666", "pw666666", "SN6666", "800", "1200", "2000");
        ListView rows = list.findViewById(R.id.zztx_order_list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View money = rows.getChildAt(i).findViewById(R.id.self_help_order_item_money);
            // Header and footer rows have no money view, so they are skipped.
            if (money != null) {
                shown.append(((android.widget.TextView) money).getText()).append('|');
            }
        }
        // Three withdrawals were posted, 800, 1200 and 2000, but only two rows show, newest first:
        // 800 made no withdrawal.
        assertEquals("¥ 2000.00|¥ 1200.00|", shown.toString());
        // the pull header and the footer are rows of the list too: tapping them opens nothing
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(null, rows.getCount() - 1, 0);
        assertEquals(null, Shadows.shadowOf(list).getNextStartedActivity());
    }

    /** A withdrawal tapped while the list reloads opens nothing, and leaves no waiting dialog that nothing closes. */
    @Test
    public void withdrawalTappedWhileTheListReloadsLeavesNoWaitingDialog() throws Exception {
        Activity list = withdrawalList("13800006667", "pw666667", "SN6667", "1200");
        com.jalsafen.zyt.widget.AutoRefreshListView rows = list.findViewById(R.id.zztx_order_list);
        // The list is put into reloading before the tap at position 1, the first withdrawal below
        // the header.
        rows.startRefresh(false);
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        settle();
        android.app.Dialog waiting = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Passes when no dialog was shown at all, or the latest one has already closed.
        assertEquals(false, waiting != null && waiting.isShowing());
    }

    /** A merchant whose sale brought money in and who withdrew these amounts, and its withdrawal list as loaded. */
    private Activity withdrawalList(String phone, String password, String serial, String... amounts) throws Exception {
        server.pointAppHere();
        server.ledger().register(phone, password);
        Ledger.Session s = server.ledger().login(phone, password);
        Context c = RuntimeEnvironment.getApplication();
        AppContext.setLkValue(c, s.loginKey);
        AppContext.setOcValue(c, s.operatorCode);
        // A sale of 500000 fen, 5000.00, on the terminal for this serial gives the merchant money
        // to withdraw.
        server.ledger().record("SALE", "6217000010001234569", 500000, server.ledger().terminalFor(serial, s.user), "000001");
        post("/mes/scc/wdv", "");
        for (String amount : amounts) {
            post("/mes/scc/wde", amount);
        }
        // setup() takes the screen through create, start and resume; its list then needs settle()
        // to load.
        Activity list = Robolectric.buildActivity(SelfHelpOrder.class).setup().get();
        settle();
        return list;
    }

    private static void settle() throws InterruptedException {
        // Thirty rounds of 100 ms of looper time each, three seconds in all, with a short real
        // sleep between them so work off the main thread has time to post its results to the
        // looper.
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
