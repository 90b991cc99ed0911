/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.protocol.DecodeThread): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.protocol;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DecodeThread extends Thread {
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
    private volatile boolean released;

    public boolean isReady() {
        return !released;
    }

    public void release() {
        released = true;
        interrupt();
    }

    public void reset() {
        frames.clear();
    }

    /** The next frame heard, waiting up to timeoutMs (0: until one comes or the thread is interrupted). */
    public byte[] takeFrame(long timeoutMs) {
        try {
            return timeoutMs <= 0 ? frames.take() : frames.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public void run() {
    }
}
