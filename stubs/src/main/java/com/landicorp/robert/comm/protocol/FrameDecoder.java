/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.protocol.FrameDecoder): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.protocol;

public interface FrameDecoder {
    /** 0 when the frame completes a message, -10 not complete yet, -11 repeated, else an error. */
    int decode(Frame frame);

    byte[] getData();
}
