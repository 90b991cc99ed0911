/*
 * Binds card readers to merchants through the bind screen against the server fixture. loginAs()
 * registers a user, logs in and writes the session's keys into AppContext; scanAndBind() opens
 * BindDevice, follows its request to the scan screen, feeds that screen a serial through
 * CameraScene, hands the scan's result back to BindDevice and taps bind. The tests then check the
 * feedback text, the reader list in UIOwnDev, what the next login returns, or the toast shown when
 * a second merchant scans a serial that is already bound. settle() runs the main looper in steps
 * between these actions.
 */
package com.jalsafen.zyt.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CameraScene;
import com.jalsafen.stubserver.Ledger;
import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.ServerFixture;
import com.jalsafen.zyt.ui.UIOwnDev;
import com.jalsafen.zyt.zxing.MipcaActivityCapture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Bind a reader by scanning its serial (BindDevice, MipcaActivityCapture), then list it (UIOwnDev). */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {
    /**
     * A JUnit rule wraps every test, so each one runs inside the fixture; its ledger() gives the
     * server's records.
     */
    @Rule
    public final ServerFixture server = new ServerFixture();

    private void loginAs(String user) {
        server.ledger().register(user, "pw123456");
        Ledger.Session s = server.ledger().login(user, "pw123456");
        Context c = RuntimeEnvironment.getApplication();
        AppContext.setLkValue(c, s.loginKey);
        AppContext.setOcValue(c, s.operatorCode);
        AppContext.setLastLinkKey(c, s.loginKey);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Scans serial on BindDevice's scan screen and taps the bind button; the feedback text after. */
    private String scanAndBind(String serial) throws Exception {
        Activity bind = Robolectric.buildActivity(BindDevice.class).setup().get();
        bind.findViewById(R.id.bind_device_serching).performClick();
        // The scan control must start the scan screen for a result; its intent is kept to build
        // that screen and to return the result against.
        ShadowActivity.IntentForResult scan = Shadows.shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
        // The test expects CameraScene to deliver the serial as a scan and the capture screen to
        // finish itself once it has one.
        assertTrue(CameraScene.show(capture, serial));
        assertTrue(capture.isFinishing());
        // Robolectric does not pass a finished activity's result back to the one that started it,
        // so the result code and intent are delivered to BindDevice by hand.
        Shadows.shadowOf(bind).receiveResult(scan.intent, Shadows.shadowOf(capture).getResultCode(),
                Shadows.shadowOf(capture).getResultIntent());
        settle();
        bind.findViewById(R.id.bind_sure).performClick();
        settle();
        return ((TextView) bind.findViewById(R.id.bind_feedback_tip)).getText().toString();
    }

    @Test
    public void scannedReaderIsBoundAndListed() throws Exception {
        loginAs("13800002222");
        // No reader bound yet, so the entry screen is expected to show its first prompt.
        AppContext.setDeviceBound(RuntimeEnvironment.getApplication(), false);
        Activity entry = Robolectric.buildActivity(BindDevice.class).setup().get(); // logged in, no reader read yet
        assertEquals("请搜索刷卡器或扫描机身条码，读取序列号",
                ((TextView) entry.findViewById(R.id.bind_feedback_tip)).getText().toString());
        assertEquals("绑定成功", scanAndBind("M35A10001234"));
        Activity own = Robolectric.buildActivity(UIOwnDev.class).setup().get();
        settle();
        ListView list = (ListView) own.findViewById(R.id.own_dev_list_listview);
        // One bound reader gives one row.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** A reader merchant (9998) is offered binding; once bound, the next login names the reader's model. */
    @Test
    public void boundReadersModelComesWithTheNextLogin() throws Exception {
        loginAs("13800005555");
        Context c = RuntimeEnvironment.getApplication();
        // With MCC 9998 and no bound reader, IshuaFunc's list is expected to have two rows.
        AppContext.setMcc(c, "9998");
        AppContext.setDeviceBound(c, false);
        ListView rows = Robolectric.buildActivity(IshuaFunc.class).setup().get().findViewById(R.id.list1);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("绑定成功", scanAndBind("M35A10005555"));
        java.util.Map<String, String> form = new java.util.HashMap<String, String>();
        form.put("username", "13800005555");
        form.put("password", "pw123456");
        // Logs in again by a plain post to login.json with no login key, to read what the server
        // returns once the reader is bound: ptl is expected as M35, the first three characters of
        // the serial M35A10005555.
        org.json.JSONObject login = new org.json.JSONObject(com.jalsafen.utils.http.HttpUtil.post(form, "",
                com.jalsafen.utils.AppLog.baseUrl + "login.json"));
        assertEquals("M35", login.getString("ptl"));
        assertEquals("Y", login.getString("bf"));
    }

    @Test
    public void readerOfAnotherMerchantIsRefused() throws Exception {
        loginAs("13800003333");
        // The first merchant's result is not checked; only the second merchant's scan of the same
        // serial must be refused, with a toast.
        scanAndBind("C821B2000555");
        loginAs("13800004444");
        scanAndBind("C821B2000555");
        assertEquals("该设备已被其他商户绑定", ShadowToast.getTextOfLatestToast());
    }
}
