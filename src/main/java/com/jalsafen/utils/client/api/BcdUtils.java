/*
 * Bit and BCD helpers. toBitSet spreads a byte's eight bits over BitSet indexes 1 to 8, most
 * significant bit first. toBcdBytes packs a non-negative int's decimal digits two per byte,
 * right-aligned in a fixed-length array that begins with zero bytes.
 */
package com.jalsafen.utils.client.api;

import java.util.BitSet;

public class BcdUtils {
	private final static int LENGTH_BYTE = 8;
	private final static int MASK_BYTE = 0x80;

	public static BitSet toBitSet(byte data) {
		BitSet bs = new BitSet(1);
		for (int i = 0; i < LENGTH_BYTE; i++) {
			// Shift binds looser than %, so this is 0x80 >>> i and index 1 gets the top bit. For
			// example, data 0x81 sets indexes 1 and 8; index 0 is never set.
			int offset = MASK_BYTE >>> i % LENGTH_BYTE;
			if ((data & offset) != 0) {
				bs.set(i + 1, true);
			}
		}
		return bs;
	}

    /**
     * 将数据转换成BCD编码的字节数组
     * 
     * @param data 待转换数据
     * @param byteNum 转换后允许最大总位数
     * @return byte[] BCD编码的字节数组
     * @exception 如果byteNum不足以容纳data，抛出异常
     */
    public static byte[] toBcdBytes(int data, int byteNum) {
        String s = String.valueOf(data);
        byte[] bytes = null;
        int len = s.length();
        // Throws when there are more digits than two per byte, e.g. 123 with byteNum 1.
        if (byteNum * 2 < len) {
            throw new ArithmeticException(byteNum + " byte can't host int " + data);
        }
        
        bytes = new byte[byteNum];

        if (len % 2 == 0) {
            // Even digit count: 12 in 2 bytes gives count 1, so the result is 0x00 0x12.
            int count = byteNum - len / 2;
            for (int i = 0; i < count; i++) {
                bytes[i] = 0;
            }

            // 高四bit：s[i] - 0x31 + 1 低四bit：s[i+1] - 0x31 + 1<br>
            for (int i = 0; i < len; i += 2) {
                // Subtracting 0x31 and adding 1 turns the digit character into its 0 to 9 value.
                byte high = (byte) ((s.charAt(i) - 0x31 + 1) << 4);
                byte low = (byte) (s.charAt(i + 1) - 0x31 + 1);
                bytes[i / 2 + count] = (byte) (high | low);
            }
            return bytes;
        }
        else {
            // With an odd digit count the first digit sits alone in a low nibble: 123 in 2 bytes
            // gives count 0, then 0x01 and 0x23.
            int count = byteNum - (len / 2 + 1);
            for (int i = 0; i < count; i++) {
                bytes[i] = 0;
            }
            // 第一字节高四bit：0000
            bytes[count] = (byte) ((s.charAt(0) - 0x31 + 1));

            for (int i = 1; i < len; i += 2) {
                byte high = (byte) ((s.charAt(i) - 0x31 + 1) << 4);
                byte low = (byte) (s.charAt(i + 1) - 0x31 + 1);
                bytes[count + 1 + i / 2] = (byte) (high | low);
            }
            return bytes;
        }
    }
}
