package com.jalsafen.zyt.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.itron.protol.android.BLECommandController;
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

/** The IC (I21B) reader's jobs through its own screens, the IC device layer and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class IcReaderJobsTest {
    private StubServer server;

    static void settle(Activity a) throws InterruptedException {
        for (int i = 0; i < 60 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void loggedIn() {
        server = StubServer.start();
        server.pointAppHere();
        BLECommandController.reset();
        server.ledger().register("13900000021", "pass2100");
        Ledger.Session s = server.ledger().login("13900000021", "pass2100");
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setLkValue(app, s.loginKey);
        AppContext.setMkValue(app, s.macKey);
        AppContext.setOcValue(app, s.operatorCode);
        AppContext.setDeviceUid(app, "13900000021");
        AppContext.setConnectStyle(app, DeviceModel.IC);
        AppContext.switchDevice(Robolectric.buildActivity(Activity.class).setup().get(), DeviceModel.IC);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void findConnectAndInitialize() throws Exception {
        BtSearchIC search = Robolectric.buildActivity(BtSearchIC.class).setup().get();
        search.findViewById(R.id.choose_blue_start).performClick();
        settle(search);
        ListView list = search.findViewById(R.id.choose_blue_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle(search);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(InitializationIC.class.getName(), next.getComponent().getClassName());
        InitializationIC init = Robolectric.buildActivity(InitializationIC.class, next).setup().get();
        settle(init);
        assertNotNull(BLECommandController.pinKey());
        assertNotNull(BLECommandController.macKey());
    }
}
