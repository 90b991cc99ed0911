package com.jalsafen.zyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.itron.protol.android.BLECommandController;
import com.mf.mpos.lefu.Api;
import com.zaldalia.p27.lib.manager.BlueManager;
import com.jalsafen.zyt.dl.BtSearchDL;
import com.jalsafen.zyt.dl.InitializationDL;
import com.jalsafen.zyt.ic.BtSearchIC;
import com.jalsafen.zyt.ic.InitializationIC;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.InitializationMf;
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

/** The IC (I21B), MF (MF60) and DL (P27) readers' jobs through their own screens and reader code, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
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
        Api.reset();
        BlueManager.reset();
        server.ledger().register("13900000021", "pass2100");
        Ledger.Session s = server.ledger().login("13900000021", "pass2100");
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setLkValue(app, s.loginKey);
        AppContext.setMkValue(app, s.macKey);
        AppContext.setOcValue(app, s.operatorCode);
        AppContext.setDeviceUid(app, "13900000021");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The reader chosen, found on its search screen, connected; its initialisation screen then runs. */
    private void findConnectAndInitialize(DeviceModel model, Class<? extends Activity> searchScreen,
                                          Class<? extends Activity> initScreen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setConnectStyle(app, model);
        AppContext.switchDevice(Robolectric.buildActivity(Activity.class).setup().get(), model);
        Activity search = Robolectric.buildActivity(searchScreen).setup().get();
        search.findViewById(R.id.choose_blue_start).performClick();
        settle(search);
        ListView list = search.findViewById(R.id.choose_blue_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle(search);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(initScreen.getName(), next.getComponent().getClassName());
        settle(Robolectric.buildActivity(initScreen, next).setup().get());
    }

    @Test
    public void icReaderIsFoundConnectedAndSignedIn() throws Exception {
        findConnectAndInitialize(DeviceModel.IC, BtSearchIC.class, InitializationIC.class);
        assertNotNull(BLECommandController.pinKey());
        assertNotNull(BLECommandController.macKey());
    }

    @Test
    public void mfReaderIsFoundConnectedAndSignedIn() throws Exception {
        findConnectAndInitialize(DeviceModel.MF, BtSearchMF.class, InitializationMf.class);
        assertNotNull(Api.pinKey());
        assertNotNull(Api.macKey());
    }

    @Test
    public void dlReaderIsFoundConnectedAndSignedIn() throws Exception {
        findConnectAndInitialize(DeviceModel.DL, BtSearchDL.class, InitializationDL.class);
        assertNotNull(BlueManager.pinKey());
        assertNotNull(BlueManager.macKey());
    }
}
