/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.protocol.NotifyQueue): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.protocol;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NotifyQueue<T> {
    private final LinkedBlockingQueue<T> items = new LinkedBlockingQueue<T>();

    public void put(T item) {
        items.offer(item);
    }

    public T take(long timeoutMs) {
        try {
            return items.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void clear() {
        items.clear();
    }
}
