/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.protocol.FramePacker): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.protocol;

public interface FramePacker {
    /** Splits command and data into frames; returns how many. */
    int pack(byte command, byte[] data);

    Frame getFrame(int index);
}
