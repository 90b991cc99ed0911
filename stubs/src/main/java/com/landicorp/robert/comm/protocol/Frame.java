/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.protocol.Frame): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.protocol;

/** One link frame: command, sequence (2 bytes), data length, data, XOR checksum of all bytes before it. */
public class Frame {
    /** Commands: ACK, cancel, data, message, NAK, parameter, shutdown. */
    public static final byte[] COMMANDS = {65, 67, 68, 77, 78, 80, 83};

    private final byte[] bytes;

    public Frame(byte[] bytes) {
        this.bytes = bytes;
    }

    static Frame of(byte command, short sequence, byte[] data, int from, int length) {
        byte[] b = new byte[5 + length];
        b[0] = command;
        b[1] = (byte) (sequence >> 8);
        b[2] = (byte) sequence;
        b[3] = (byte) length;
        if (length > 0) System.arraycopy(data, from, b, 4, length);
        byte x = 0;
        for (int i = 0; i < b.length - 1; i++) x ^= b[i];
        b[b.length - 1] = x;
        return new Frame(b);
    }

    public byte getCommand() {
        return bytes.length > 0 ? bytes[0] : 0;
    }

    public short getSequence() {
        return bytes.length > 2 ? (short) (((bytes[1] & 0xff) << 8) | (bytes[2] & 0xff)) : 0;
    }

    public int getLength() {
        return bytes.length > 3 ? bytes[3] & 0xff : 0;
    }

    public byte getChecksum() {
        return bytes.length > 0 ? bytes[bytes.length - 1] : 0;
    }

    boolean checksumOk() {
        if (bytes.length < 5 || bytes.length != 5 + getLength()) return false;
        byte x = 0;
        for (int i = 0; i < bytes.length - 1; i++) x ^= bytes[i];
        return x == getChecksum();
    }

    byte[] data() {
        byte[] d = new byte[getLength()];
        System.arraycopy(bytes, 4, d, 0, d.length);
        return d;
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}
