/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.control.CommLog): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.control;

public class CommLog {
    private static final CommLog INSTANCE = new CommLog();

    public static CommLog getInstance() {
        return INSTANCE;
    }

    public void log(String file, String message) {
    }
}
