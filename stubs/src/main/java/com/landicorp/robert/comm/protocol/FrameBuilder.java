/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.protocol.FrameBuilder): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Packs a message into sub-frames and puts received sub-frames back together. */
public class FrameBuilder implements FramePacker, FrameDecoder, FrameCursor {
    private final List<Frame> frames = new ArrayList<Frame>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int subFrameLength = 64;
    private short sequence;
    private short lastSequence = -1;
    private byte[] data;

    @Override
    public void reset() {
        frames.clear();
        received.reset();
        sequence = 0;
        lastSequence = -1;
        data = null;
    }

    @Override
    public void setSubFrameLength(int length) {
        subFrameLength = Math.max(1, Math.min(length, 255));
    }

    @Override
    public void setSequence(short s) {
        sequence = s;
    }

    @Override
    public short getSequence() {
        return sequence;
    }

    @Override
    public int pack(byte command, byte[] payload) {
        frames.clear();
        byte[] p = payload == null ? new byte[0] : payload;
        int off = 0;
        do {
            int n = Math.min(subFrameLength, p.length - off);
            frames.add(Frame.of(command, sequence++, p, off, n));
            off += n;
        } while (off < p.length);
        return frames.size();
    }

    @Override
    public Frame getFrame(int index) {
        return frames.get(index);
    }

    /** A frame shorter than the sub-frame length ends the message. */
    @Override
    public int decode(Frame frame) {
        if (!frame.checksumOk()) return -1;
        if (frame.getSequence() == lastSequence) return -11;
        lastSequence = frame.getSequence();
        byte[] d = frame.data();
        received.write(d, 0, d.length);
        if (d.length >= subFrameLength) return -10;
        data = received.toByteArray();
        received.reset();
        return 0;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
