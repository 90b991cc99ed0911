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
    private final StubServer server = StubServer.start();

    @After
    public void stop() {
        server.stop();
    }

    private String post(String path, String amount) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("lk", AppContext.getLkValue());
        form.put("ta", amount);
        return HttpUtil.post(form, AppContext.getLkValue(), "https://app.paysvc.example" + path);
    }

    @Test
    public void withdrawalsAreListedNewestFirst() throws Exception {
        server.pointAppHere();
        server.ledger().register("13800006666", "pw666666");
        Ledger.Session s = server.ledger().login("13800006666", "pw666666");
        Context c = RuntimeEnvironment.getApplication();
        AppContext.setLkValue(c, s.loginKey);
        AppContext.setOcValue(c, s.operatorCode);
        server.ledger().record("SALE", "6217000010001234569", 500000, server.ledger().terminalFor("SN6666", s.user), "000001");
        post("/mes/scc/wdv", "");
        post("/mes/scc/wde", "800");
        post("/mes/scc/wde", "1200");
        post("/mes/scc/wde", "2000");
        Activity list = Robolectric.buildActivity(SelfHelpOrder.class).setup().get();
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        ListView rows = list.findViewById(R.id.zztx_order_list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View money = rows.getChildAt(i).findViewById(R.id.self_help_order_item_money);
            if (money != null) {
                shown.append(((android.widget.TextView) money).getText()).append('|');
            }
        }
        assertEquals("¥ 2000.00|¥ 1200.00|", shown.toString());
        // the pull header and the footer are rows of the list too: tapping them opens nothing
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(null, rows.getCount() - 1, 0);
        assertEquals(null, Shadows.shadowOf(list).getNextStartedActivity());
    }
}
