/*
 * Exercises the AcDeviceController singleton, with the reader reset and the card holder emptied
 * before each test. Each callback appends either a label or its error message to events, so one
 * string comparison checks both which steps succeeded and the order they ran in. The device is
 * opened first, so every expected list starts with "open".
 */
package com.dornenex.device;

import android.app.Application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dornenex.device.callback.BytesResultCallback;
import com.dornenex.device.callback.CardTypeCallback;
import com.dornenex.device.callback.TimeoutCallback;
import com.dornenex.device.callback.WaitingCardCallback;
import com.dornenex.device.callback.WaitingPinCallback;
import com.itron.protol.android.BLECommandController;
import com.jalsafen.stub.CardHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The IC device layer: keys into the reader, the PIN handed over under a one-time key, its refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcDeviceControllerTest {
    private final List<String> events = new ArrayList<>();
    private AcDeviceController ctrl;
    /**
     * Two 8-byte test keys; the PIN key only ever reaches the reader encrypted under MASTER.
     */
    private static final byte[] MASTER = CardHolder.hex("0123456789ABCDEF");
    private static final byte[] PIN_KEY = CardHolder.hex("1122334455667788");

    /** key (8 bytes) twice and a check value: how the app lays out a key for this reader. */
    private static byte[] block(byte[] key8) {
        // Bytes 16 to 19 are never written, so they stay zero.
        byte[] b = new byte[20];
        System.arraycopy(key8, 0, b, 0, 8);
        System.arraycopy(key8, 0, b, 8, 8);
        return b;
    }

    /**
     * Shared by two tests: a successful load adds "master", a refusal adds its message.
     */
    private final TimeoutCallback masterDone = new TimeoutCallback() {
        public void onTimeout() { events.add("master"); }
        public void onError(int code, String message) { events.add(message); }
    };

    @Before
    public void connect() {
        BLECommandController.reset();
        CardHolder.present(null, null, null);
        ctrl = AcDeviceController.getInstance(RuntimeEnvironment.getApplication());
        ctrl.openDevice(new OpenDeviceInput("I21B", BLECommandController.ADDRESS), new WaitingPinCallback() {
            public void onWaitingPin() { events.add("open"); }
            public void onError(int code, String message) { events.add(message); }
        });
    }

    @Test
    public void pinBlockComesBackUnderThePinKeyLoaded() {
        ctrl.loadMasterKey((byte) 0, block(MASTER), masterDone);
        // The PIN key goes in wrapped under MASTER; the last assertion decrypts the result with
        // the clear PIN_KEY, so the reader must unwrap the key first.
        ctrl.loadPinKey((byte) 0, block(CardHolder.des(MASTER, PIN_KEY, true)), new WaitingCardCallback() {
            public void onWaitingCard() { events.add("pin key"); }
            public void onError(int code, String message) { events.add(message); }
        });
        // A track and a PIN with no chip data, so a MAGNETIC_IC_CARD wait reports MAGNETIC_CARD.
        CardHolder.present("6222021234567890123=25121010000", "135790", null);
        ctrl.waitingCard(SwipeCardMode.MAGNETIC_IC_CARD, "000000000100", "", 5, new CardTypeCallback() {
            public void onCardType(CardType2 type) { events.add(type.name()); }
            public void onError(int code, String message) { events.add(message); }
        });
        // A one-element array, because the anonymous callback can only assign through an
        // effectively final reference.
        final byte[][] block = new byte[1][];
        ctrl.getEncPinblock("135790", new BytesResultCallback() {
            public void onData(byte[] data) { block[0] = data; }
            public void onError(int code, String message) { events.add(message); }
        });
        assertEquals("[open, master, pin key, MAGNETIC_CARD]", events.toString());
        // Decrypting the returned block with PIN_KEY must give CardHolder's clear PIN block.
        assertArrayEquals(CardHolder.clearPinBlock(), CardHolder.des(PIN_KEY, block[0], false));
    }

    @Test
    public void aChipCardWhereOnlyASwipeIsAskedIsRefused() {
        // Chip data is present this time, while the wait below accepts only a swipe.
        CardHolder.present("6228481234567890123=27011010000", "112233", "9F260811223344556677889F2701805F340101");
        ctrl.waitingCard(SwipeCardMode.MAGNETIC_CARD, "000000001000", "", 5, new CardTypeCallback() {
            public void onCardType(CardType2 type) { events.add(type.name()); }
            public void onError(int code, String message) { events.add(message); }
        });
        // The only event after open is the error; no card type is reported.
        assertEquals("[open, 卡类型不匹配]", events.toString());
    }

    @Test
    public void refusesAShortMasterKeyAndAPinBeforeACard() {
        // 16 bytes instead of the 20 that block() builds.
        ctrl.loadMasterKey((byte) 0, new byte[16], masterDone);
        // No card has been waited for before this PIN request.
        ctrl.getEncPinblock("1234", new BytesResultCallback() {
            public void onData(byte[] data) { events.add("block"); }
            public void onError(int code, String message) { events.add(message); }
        });
        // Neither "master" nor "block" appears: both calls end in their error callbacks.
        assertEquals("[open, 灌入主密钥失败, pin转加密失败]", events.toString());
    }
}
