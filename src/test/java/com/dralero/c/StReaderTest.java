/*
 * Checks the ST reader's packet codec on fixed frames, the Bluetooth reader picking out a frame
 * after a stray byte, and a length check on the master key. The second test touches static state
 * that the rest of the library shares, so it clears the frame list and resets BluetoothIO in
 * finally.
 */
package com.dralero.c;

import android.app.Application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dralero.command.CommandCodes;
import com.dralero.command.CommandTransmitter;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.protocol.PacketCodec;
import com.dralero.mpos.util.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The ST reader's frames, and a key the reader API refuses before it talks to the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StReaderTest {

    @Test
    public void framesCarryTheirChecksum() {
        PacketCodec codec = new PacketCodec();
        assertEquals("55AA510704000105000355CC33",
                HexUtil.bytesToHex(codec.buildPacket((byte) 7, CommandCodes.CODE_1_5, new byte[] { 0x00, 0x03 })));
        byte[] answer = HexUtil.toBytes("55AA410704000105123460CC33");
        // 0 means a good frame, after which getData holds the two payload bytes.
        assertEquals(0, codec.parseResponse(answer, CommandCodes.CODE_1_5));
        assertArrayEquals(new byte[] { 0x12, 0x34 }, codec.getData());
        // Flipping one bit breaks the checksum: parsing returns 1 and no data is kept.
        answer[8] ^= 1;
        assertEquals(1, codec.parseResponse(answer, CommandCodes.CODE_1_5));
        assertNull(codec.getData());
    }

    @Test
    public void aFrameAfterAStrayByteIsStillRead() {
        // One 0x00 byte ahead of a valid frame.
        final byte[] wire = HexUtil.toBytes("00" + "55AA410704000105123460CC33");
        CommandTransmitter.receivedFrames.clear();
        try {
            BluetoothIO.getInstance().openRead(new InputStream() {
                int i;

                @Override
                public int read() throws IOException {
                    // The stream ends with an IOException rather than -1; the assertions follow
                    // directly, so the frame must be recorded before openRead returns.
                    if (i == wire.length) throw new IOException("link closed");
                    return wire[i++] & 0xFF;
                }
            });
            // Exactly one frame, without the stray leading byte.
            assertEquals(1, CommandTransmitter.receivedFrames.size());
            assertEquals("55AA410704000105123460CC33", HexUtil.bytesToHex(CommandTransmitter.receivedFrames.get(0)));
        } finally {
            CommandTransmitter.receivedFrames.clear();
            BluetoothIO.getInstance().stop();
            // The static flag is set back to false for the tests that follow.
            BluetoothIO.isBlueLost = false;
        }
    }

    @Test
    public void refusesAMasterKeyOfTheWrongLength() throws Exception {
        final List<String> events = new ArrayList<>();
        a_2.a(RuntimeEnvironment.getApplication()).loadMasterKey(0, new byte[16], new b() {
            @Override
            public void a(int code, String message) {
                events.add(code + " " + message);
            }
        });
        // Up to 50 rounds of 20 ms sleeps and main-looper idling, so an answer posted to the main
        // thread can arrive.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A single entry: code 4 followed by its message.
        assertEquals("[4 主密钥长度错误]", events.toString());
    }
}
