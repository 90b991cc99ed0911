/*
 * Stand-in back end, not part of any SDK: the key formats of the Newland readers (ME30 on Bluetooth, ME11 on
 * the audio jack). Their controllers load single-length keys as 8 key bytes followed by a 4-byte check value
 * (com.newland.controller.*Impl.getDataAndKCV), so a Newland terminal gets:
 *  - from the parameter update, its master key (the first 8 bytes of the terminal's master key) under the
 *    transport key, then its check value: the ME30 reader's key-encryption key (sixteen '1' characters) for
 *    the ME30; for the ME11 the key that NewLandADControllerImpl.getTMK derives from the reader's serial
 *    number (SHA-1 bytes 1..4 and the 4 before the last), as the app decrypts it and re-encrypts it for the
 *    reader itself;
 *  - from sign-in, field 62 = PIN key under the master key + check value + MAC key under the master key +
 *    check value, each key 8 bytes. Check value = first 4 bytes of the key's DES of 8 zero bytes.
 * The server knows a terminal's model from its serial number, as the readers report it (ME30: "N3...",
 * ME11: "ME11...").
 */
package com.jalsafen.stubserver;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.utils.iso8583.codec.IsoUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class NewlandKeys {
    private static final byte[] ME30_KEK = "1111111111111111".getBytes(StandardCharsets.US_ASCII);

    private NewlandKeys() {
    }

    static boolean isMe11(Ledger.Terminal t) {
        return t.serial.startsWith("ME11");
    }

    static boolean isNewland(Ledger.Terminal t) {
        return isMe11(t) || t.serial.startsWith("N3");
    }

    private static byte[] tmk(Ledger.Terminal t) {
        return CardHolder.hex(t.masterKey.substring(0, 16));
    }

    private static String checkValue(byte[] key) {
        return IsoUtils.bytesToHex(CardHolder.des(key, new byte[8], true)).substring(0, 8);
    }

    /** What the parameter update hands the terminal as its master key. */
    static String masterKeyFor(Ledger.Terminal t) {
        if (!isNewland(t)) {
            return t.masterKey;
        }
        byte[] transport = isMe11(t) ? me11TransportKey(t.serial) : ME30_KEK;
        return IsoUtils.bytesToHex(CardHolder.des(transport, tmk(t), true)) + checkValue(tmk(t));
    }

    /** New single-length working keys for a Newland terminal, as field 62 of the sign-in answer. */
    static String workingKeys(Ledger.Terminal t, Ledger ledger) {
        t.pinKey = ledger.hex(8);
        t.macKey = ledger.hex(8);
        StringBuilder keys = new StringBuilder();
        for (String k : new String[] { t.pinKey, t.macKey }) {
            byte[] clear = CardHolder.hex(k);
            keys.append(IsoUtils.bytesToHex(CardHolder.des(tmk(t), clear, true))).append(checkValue(clear));
        }
        return keys.toString();
    }

    private static byte[] me11TransportKey(String serial) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(serial.getBytes());
            byte[] k = new byte[8];
            System.arraycopy(d, 1, k, 0, 4);
            System.arraycopy(d, d.length - 5, k, 4, 4);
            return k;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
