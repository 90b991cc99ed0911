/*
 * Stand-in for the itron SDK's com.itron.android.lib.SecurityUtils: the key diversification and DES step
 * that the IC device layer uses to hand the PIN to the reader under a one-time key.
 */
package com.itron.android.lib;

import com.jalsafen.stub.CardHolder;

public class SecurityUtils {
    /** The one-time key: the random 8 bytes encrypted under each half of the 16-byte key, joined. */
    public byte[] subKey(byte[] key16, byte[] random8) {
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        System.arraycopy(key16, 0, left, 0, 8);
        System.arraycopy(key16, 8, right, 0, 8);
        byte[] out = new byte[16];
        System.arraycopy(CardHolder.des(left, random8, true), 0, out, 0, 8);
        System.arraycopy(CardHolder.des(right, random8, true), 0, out, 8, 8);
        return out;
    }

    /** 3DES (16-byte key) encryption of 8-byte blocks. */
    public byte[] encryptoCBCKey2(byte[] data, byte[] key16) {
        return CardHolder.des(key16, data, true);
    }

    /** The inverse of encryptoCBCKey2, used by the stand-in reader. */
    public byte[] decryptoCBCKey2(byte[] data, byte[] key16) {
        return CardHolder.des(key16, data, false);
    }
}
