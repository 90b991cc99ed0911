/*
 * Stand-in for the Landi SDK's audio-jack link layer (com.landicorp.robert.comm.device.Device): the app never opens the audio link (its Landi
 * reader is the Bluetooth stand-in com.landicorp.a.a.a.a_2), so nothing is played or recorded here.
 */
package com.landicorp.robert.comm.device;

import android.os.Handler;

import com.landicorp.robert.comm.protocol.DecodeThread;
import com.landicorp.robert.comm.protocol.PlayThread;

public class Device {
    private final PlayThread playThread = new PlayThread();
    private final DecodeThread decodeThread = new DecodeThread();
    private Handler handler;

    public void setEventHandler(Handler h) {
        handler = h;
    }

    public PlayThread getPlayThread() {
        return playThread;
    }

    public DecodeThread getDecodeThread() {
        return decodeThread;
    }

    public int getSubFrameLength() {
        return 64;
    }

    public int getPlayParameter() {
        return 0;
    }

    public int getRecordParameter() {
        return 0;
    }

    public int getDecodeParameter() {
        return 0;
    }
}
