/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.protocol.FrameCursor): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.protocol;

public interface FrameCursor {
    void reset();

    void setSubFrameLength(int length);

    void setSequence(short sequence);

    /** The sequence number the next packed frame takes. */
    short getSequence();
}
