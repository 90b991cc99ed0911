/*
 * Holds two-byte command codes, each laid out as {group, index}, which buildPacket copies into
 * packet bytes 6 and 7, plus a map from some of these arrays to integer indexes. Codes are told
 * apart by array identity: both the map keys and the equals checks in CommandTransmitter treat a
 * byte[] as equal only to itself. The shared static instances must therefore be passed around
 * rather than copies with the same bytes.
 */
package com.dralero.command;

import java.util.HashMap;
import java.util.Map;

public class CommandCodes {
    /**
     * Created as zero-filled two-byte arrays and filled in by the static block below, ending as
     * {0, 1} and {0, 2}.
     */
    public static byte[] CODE_0_1 = new byte[2];
    public static byte[] CODE_0_2 = new byte[2];
    public static byte[] CODE_1_1 = new byte[]{(byte) 0x1, (byte) 0x1};
    public static byte[] CODE_1_2 = new byte[]{(byte) 0x1, (byte) 0x2};
    public static byte[] CODE_1_3 = new byte[]{(byte) 0x1, (byte) 0x3};
    public static byte[] CODE_1_4 = new byte[]{(byte) 0x1, (byte) 0x4};
    public static byte[] CODE_1_5 = new byte[]{(byte) 0x1, (byte) 0x5};
    public static byte[] CODE_1_7 = new byte[]{(byte) 0x1, (byte) 0x7};
    public static byte[] CODE_1_8 = new byte[]{(byte) 0x1, (byte) 0x8};
    public static byte[] CODE_1_9 = new byte[]{(byte) 0x1, (byte) 0x9};
    public static byte[] CODE_1_10 = new byte[]{(byte) 0x1, (byte) 0xa};
    public static byte[] CODE_1_11 = new byte[]{(byte) 0x1, (byte) 0xb};
    public static byte[] CODE_1_12 = new byte[]{(byte) 0x1, (byte) 0xc};
    public static byte[] CODE_2_1 = new byte[]{(byte) 0x2, (byte) 0x1};
    public static byte[] CODE_2_2 = new byte[]{(byte) 0x2, (byte) 0x2};
    public static byte[] CODE_2_3 = new byte[]{(byte) 0x2, (byte) 0x3};
    public static byte[] CODE_2_4 = new byte[]{(byte) 0x2, (byte) 0x4};
    public static byte[] CODE_2_5 = new byte[]{(byte) 0x2, (byte) 0x5};
    /**
     * The only final code; the others can be reassigned, and replacing one would stop it matching
     * the instance already stored in codeIndexes or compared against in CommandTransmitter.
     */
    public static final byte[] CODE_2_6 = new byte[]{(byte) 0x2, (byte) 0x6};
    public static byte[] CODE_3_1 = new byte[]{(byte) 0x3, (byte) 0x1};
    public static byte[] CODE_3_2 = new byte[]{(byte) 0x3, (byte) 0x2};
    public static byte[] CODE_3_3 = new byte[]{(byte) 0x3, (byte) 0x3};
    public static byte[] CODE_3_4 = new byte[]{(byte) 0x3, (byte) 0x4};
    public static byte[] CODE_3_5 = new byte[]{(byte) 0x3, (byte) 0x5};

    public static byte[] CODE_4_1 = new byte[]{(byte) 0x4, (byte) 0x1};
    public static byte[] CODE_4_2 = new byte[]{(byte) 0x4, (byte) 0x2};
    public static byte[] CODE_4_3 = new byte[]{(byte) 0x4, (byte) 0x3};
    public static byte[] CODE_4_4 = new byte[]{(byte) 0x4, (byte) 0x4};
    public static byte[] CODE_4_5 = new byte[]{(byte) 0x4, (byte) 0x5};
    public static byte[] CODE_4_6 = new byte[]{(byte) 0x4, (byte) 0x6};

    public static byte[] CODE_7_1 = new byte[]{(byte) 0x7, (byte) 0x1};

    public static byte[] CODE_5_1 = new byte[]{(byte) 0x5, (byte) 0x1};
    public static byte[] CODE_5_2 = new byte[]{(byte) 0x5, (byte) 0x2};
    public static byte[] CODE_5_3 = new byte[]{(byte) 0x5, (byte) 0x3};
    public static byte[] CODE_5_4 = new byte[]{(byte) 0x5, (byte) 0x4};
    public static byte[] CODE_5_5 = new byte[]{(byte) 0x5, (byte) 0x5};
    public static byte[] CODE_5_6 = new byte[]{(byte) 0x5, (byte) 0x6};
    public static byte[] CODE_5_7 = new byte[]{(byte) 0x5, (byte) 0x7};
    public static byte[] CODE_5_8 = new byte[]{(byte) 0x5, (byte) 0x8};
    public static byte[] CODE_5_9 = new byte[]{(byte) 0x5, (byte) 0x9};
    public static byte[] CODE_5_10 = new byte[]{(byte) 0x5, (byte) 0xa};
    public static byte[] CODE_5_11 = new byte[]{(byte) 0x5, (byte) 0xb};
    public static byte[] CODE_5_12 = new byte[]{(byte) 0x5, (byte) 0xc};

    static {
        // Static initializers run in textual order, so this block runs after the arrays above
        // exist and before codeIndexes is built.
        CODE_0_1[0] = 0;
        CODE_0_1[1] = 1;
        CODE_0_2[0] = 0;
        CODE_0_2[1] = 2;
    }

    /**
     * Keyed by byte[] identity: get(CODE_3_1) yields 21, but get(new byte[]{3, 1}) yields null
     * because arrays do not override equals or hashCode. Unlisted codes such as CODE_1_2 also give
     * null.
     */
    public static Map<byte[], Integer> codeIndexes = new HashMap<byte[], Integer>() {
        {
            put(CommandCodes.CODE_1_1, 1);
            put(CommandCodes.CODE_1_4, 4);
            put(CommandCodes.CODE_1_5, 5);
            put(CommandCodes.CODE_0_1, 7);
            put(CommandCodes.CODE_3_1, 21);
            put(CommandCodes.CODE_3_2, 22);
            put(CommandCodes.CODE_3_3, 23);
            put(CommandCodes.CODE_4_1, 31);
            put(CommandCodes.CODE_4_2, 32);
            put(CommandCodes.CODE_4_3, 33);
        }
    };
}
