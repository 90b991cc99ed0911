/*
 * Stand-in support, not part of any SDK: the key handling and MAC that the stand-in card readers apply to
 * the keys the app loads into them (the MAC itself is PosMac's), so that the stand-in server can check them.
 */
package com.jalsafen.stub;

public final class PosCrypto {
    private PosCrypto() {
    }

    /**
     * A working key as the app hands it to a reader: key bytes (8 or 16), sometimes followed by a check
     * value, encrypted under the terminal master key. Returns the clear key; a null master leaves it as is.
     */
    public static byte[] decryptKey(byte[] master, byte[] encrypted) {
        if (master == null || master.length == 0) return encrypted;
        return CardHolder.des(master, encrypted, false);
    }

    /**
     * The key in a block built as key[0..8) + 8 zero bytes + key[8..16) + check value (how the app lays out
     * the keys it loads): 16 bytes when the block holds the second half, else the first 8 bytes.
     */
    public static byte[] keyPart(byte[] raw) {
        byte[] k = new byte[raw.length >= 24 ? 16 : 8];
        System.arraycopy(raw, 0, k, 0, 8);
        if (k.length == 16) System.arraycopy(raw, 16, k, 8, 8);
        return k;
    }

    /**
     * The encrypting half of PosMac.mac, for readers that get the XOR-ed block already hex expanded (16 ASCII
     * bytes): returns the last block, hex (its first 8 characters are the MAC).
     */
    public static String ecbMacFinish(byte[] macKey, byte[] expanded) {
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        System.arraycopy(expanded, 0, left, 0, 8);
        System.arraycopy(expanded, 8, right, 0, 8);
        byte[] e = CardHolder.des(macKey, left, true);
        for (int i = 0; i < 8; i++) e[i] ^= right[i];
        return hex(CardHolder.des(macKey, e, true));
    }

    /** A key given as hex, "K1" or "K1K2"; a double-length key whose second half is zero is single-length K1. */
    public static byte[] keyFromHex(String hex) {
        byte[] k = CardHolder.hex(hex);
        if (k.length == 16 && isZero(k, 8, 16)) {
            byte[] s = new byte[8];
            System.arraycopy(k, 0, s, 0, 8);
            return s;
        }
        return k;
    }

    private static boolean isZero(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) if (b[i] != 0) return false;
        return true;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02X", v & 0xff));
        return s.toString();
    }
}
