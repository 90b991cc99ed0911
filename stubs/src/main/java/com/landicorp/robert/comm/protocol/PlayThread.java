/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.protocol.PlayThread): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.protocol;

public class PlayThread extends Thread {
    private volatile boolean ready;

    public void prepare() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void stopPlayback() {
    }

    public void release() {
        ready = false;
    }

    public void playFrame(byte[] frame) {
    }

    public short[] encode(byte[] frame) {
        return new short[frame.length * 8];
    }

    /** Milliseconds the sound takes at 44.1 kHz. */
    public int getDuration(short[] sound) {
        return sound.length / 44;
    }

    public void playSound(short[] sound, byte command, short sequence) {
    }
}
