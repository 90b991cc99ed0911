/*
 * Stand-in for the Newland ME SDK's PinInput: the reader's key store. Main keys arrive encrypted under the
 * reader's key-encryption key, working keys under a main key; each load answers the key's check value (the
 * key's encryption of eight zero bytes). MACs, PIN blocks and encryptions are computed with the loaded keys.
 */
package com.newland.mtype.module.common.pin;

import com.jalsafen.stub.CardHolder;
import com.jalsafen.stub.PosMac;
import com.newland.mtype.DeviceRTException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PinInput {
    /** The reader's key-encryption key (sixteen '1' characters). */
    public static final byte[] KEK = "1111111111111111".getBytes(StandardCharsets.US_ASCII);

    private final Map<Integer, byte[]> mainKeys = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> workingKeys = new HashMap<Integer, byte[]>();

    private static byte[] checkValue(byte[] key) {
        return CardHolder.des(key, new byte[8], true);
    }

    public byte[] loadMainKey(KekUsingType type, int index, byte[] data) {
        byte[] key = CardHolder.des(KEK, data, false);
        mainKeys.put(index, key);
        return checkValue(key);
    }

    public byte[] loadWorkingKey(WorkingKeyType type, int mainKeyIndex, int index, byte[] data) {
        byte[] tmk = mainKeys.get(mainKeyIndex);
        if (tmk == null) throw new DeviceRTException(2, "main key missing, AnswerCode = 02");
        byte[] key = CardHolder.des(tmk, data, false);
        workingKeys.put(index, key);
        return checkValue(key);
    }

    private byte[] key(WorkingKey wk) {
        byte[] key = workingKeys.get(wk.getIndex());
        if (key == null) throw new DeviceRTException(2, "working key missing, AnswerCode = 02");
        return key;
    }

    /** The POS "ECB" MAC (com.jalsafen.stub.PosMac) under the MAC key, as 8 ASCII hex characters. */
    public byte[] calcMac(MacAlgorithm algorithm, WorkingKey wk, byte[] data) {
        return PosMac.mac(key(wk), data).getBytes(StandardCharsets.US_ASCII);
    }

    /** The PIN of the presented card, typed on the reader, as a PIN block under the PIN key; null when none is typed (cancelled), empty when the PIN is bypassed. */
    public PinInputEvent startStandardPinInput(WorkingKey wk, PinManageType type, AccountInputType acctType, String account,
            int maxLen, byte[] padding, boolean confirm, String prompt, long timeout, TimeUnit unit) {
        if (CardHolder.pin() == null) return null;
        if (CardHolder.pin().isEmpty()) return new PinInputEvent(new byte[0]);
        return new PinInputEvent(CardHolder.encryptedPinBlock(key(wk)));
    }

    public byte[] encrypt(WorkingKey wk, EncryptType type, byte[] data, byte[] iv) {
        return CardHolder.des(key(wk), data, true);
    }
}
