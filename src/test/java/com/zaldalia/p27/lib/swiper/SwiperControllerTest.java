package com.zaldalia.p27.lib.swiper;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zaldalia.p27.lib.bluetooth4.BluetoothFacade;
import com.zaldalia.p27.lib.manager.BlueManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The DL reader controller's refusals before a card has been read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwiperControllerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void refusesPbocWithoutTheSwipeAmountAndAPinWithoutACard() {
        SwiperController ctrl = opened();
        StartPbocParam p = new StartPbocParam();
        // A twelve-digit amount, with no swipe before it that gave an amount to match.
        p.authorizedAmount = "000000000100";
        p.transactionType = (byte) 2;
        ctrl.startPboc(p, new PbocListener() {
            public void onError(int code, String message) { events.add("track " + code); }
        }, new PbocCardListener() {
            public void onResult(IcCardData data) { events.add("ic data"); }
            public void onError(int code, String message) { events.add(code + " " + message); }
        });
        ctrl.getEncPinblock("123456", new PinBlockListener() {
            public void onGetPinBlockSucc(byte[] pinBlock) { events.add("block"); }
            public void onError(int code, String message) { events.add(code + " " + message); }
        });
        // The startPboc refusal reaches the card listener as 1001, not the track listener, which
        // would add "track ..."; the PIN request with no card read gives 2001.
        assertEquals("[open, 1001 两次金额输入不一致, 2001 卡类型错误]", events.toString());
    }

    /** The reader closed while it waits for a card: the read it cancels ends after the disconnect, with no listener left. */
    @Test
    public void closedWhileWaitingForACard() throws Exception {
        com.jalsafen.stub.CardHolder.present(null, null, null); // no card yet: the reader waits
        SwiperController ctrl = opened();
        ctrl.startSwiper(CardType.MAGNETIC_IC_CARD, "000000000100", "156", 30, new SwipeListener() {
            public void onCardDetected(CardType type) { events.add("card"); }
            public void onError(int code, String message) { events.add(code + " " + message); }
        });
        ctrl.closeDevice(new CloseListener() {
            public void onClosed() { events.add("closed"); }
        });
        // The first idle, the 500 ms sleep and the second idle let the cancelled read end and then
        // run whatever it posted to the main looper.
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // Nothing from the cancelled read, neither "card" nor an error, may follow "closed".
        assertEquals("[open, closed]", events.toString());
    }

    /** A second Bluetooth facade replaces the first: the first's service binding and nine receivers are let go. */
    @Test
    public void aReplacedBleServiceReleasesItsBindingAndReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        new BluetoothFacade(app);
        new BluetoothFacade(app);
        // The count rises by nine in all; had the first facade kept its receivers, it would rise
        // by eighteen.
        assertEquals(receivers + 9, shadowOf(app).getRegisteredReceivers().size());
        // The single unbound connection is the first facade's binding.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** A controller with the stand-in reader opened. */
    private SwiperController opened() {
        BlueManager.reset();
        SwiperController ctrl = new SwiperController(RuntimeEnvironment.getApplication());
        DeviceInfo reader = new DeviceInfo();
        reader.setAddress(BlueManager.ADDRESS);
        ctrl.openDevice(reader, new OpenListener() {
            public void onSuccess() { events.add("open"); }
            public void onError(int code, String message) { events.add(code + " " + message); }
        });
        // Runs what the open posted to the main looper, so its result is in events before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
        return ctrl;
    }
}
