/*
 * Converts between byte arrays and uppercase hex text, and folds data into an 8-byte XOR check
 * value that is returned as ASCII hex digits; calculateMac is built on xorBytes and
 * bytesToHexAscii.
 */
package com.jalsafen.zyt.qpos;

public class HexUtil {

    private static byte CharToNibble(char c) {

        // Finds a digit's value by its position in the uppercase digit string, so input must
        // already be uppercase; hexToBytes upper-cases before calling.
        return (byte) ("0123456789ABCDEF".indexOf(c));

    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;
        char[] buf = new char[2 * bytes.length];
        int index = 0;
        for (byte b : bytes) {
            // Masking before the shift keeps negative bytes from sign-extending, and the high
            // nibble comes first, so 0xA5 becomes "A5".
            buf[index++] = "0123456789ABCDEF".charAt((b & 0xF0) >> 4);
            buf[index] = "0123456789ABCDEF".charAt((b & 0xF));
            index++;
        }
        return new String(buf);
    }


    public static byte[] hexToBytes(String hexString) {
        byte[] tmpbuf;
        if ((hexString == null) || (hexString.equals(""))) {
            tmpbuf = new byte[0] ;
        }else {
            // Odd-length text gets a leading zero, so "ABC" is read as 0x0A, 0xBC.
            if ((hexString.length() == 1) || ((hexString.length() % 2) != 0))
                hexString = "0" + hexString;
            hexString = hexString.toUpperCase();
            int l = hexString.length() / 2;
            int p = 0;
            char[] hc = hexString.toCharArray();
            byte b0, b1;
            tmpbuf = new byte[l];
            for (int i = 0; i < l; i++) {
                b0 = CharToNibble(hc[p++]);
                b0 = (byte) (b0 << 4);
                b1 = CharToNibble(hc[p++]);
                tmpbuf[i] = (byte) (b0 | b1);
            }
        }
        return tmpbuf;
    }

    public static byte[] xorBytes(byte[] b1,byte[] b2) {
        // Always returns 8 bytes, so both inputs need at least 8 bytes.
        byte[] r = new byte[8];
        for (int i=0; i<r.length; i++) {
            r[i] = (byte) (b1[i]^b2[i]);
        }
        return r;
    }

    public static byte[] bytesToHexAscii(byte[] bytes) {
        byte[] buf = new byte[bytes.length * 2];
        for (int i=0; i<bytes.length; i++) {
            // 0x30 is ASCII '0', and 0x37 plus 10 is ASCII 'A', so a nibble of 0xC becomes 'C'.
            if (((bytes[i] & 0xF0) >> 4) <= 9) {
                buf[i * 2] = (byte) (((bytes[i] & 0xF0) >> 4) + 0x30);
            }else {
                buf[i * 2] = (byte) (((bytes[i] & 0xF0) >> 4) + 0x37);
            }
            if ((bytes[i] & 0x0F) <= 9) {
                buf[i*2+1] = (byte) ((bytes[i]&0xF)+0x30);
            }else {
                buf[i*2+1] = (byte) ((bytes[i]&0xF)+0x37);
            }
        }
        return buf;
    }

    public static byte[] calculateMac(byte[] bytes) {
        byte[] buf = new byte[8];
        // Each full 8-byte block is XORed into an all-zero start, and a trailing partial block is
        // zero-padded; 10 bytes give block one XOR (bytes 8 and 9 plus six zeros), and empty input
        // gives sixteen ASCII '0' bytes.
        for (int i=0; i<bytes.length/8; i++) {
            byte[] b = new byte[8];
            System.arraycopy(bytes,i*8,b,0,b.length);
            buf = xorBytes(buf,b);
        }
        if (bytes.length%8 != 0) {
            byte[] b = new byte[8];
            System.arraycopy(bytes,bytes.length/8*8,b,0,bytes.length-(bytes.length/8*8));
            buf = xorBytes(buf,b);
        }
        return bytesToHexAscii(buf);
    }

}
