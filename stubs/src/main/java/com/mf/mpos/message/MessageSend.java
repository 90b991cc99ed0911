/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.message.MessageSend: a raw command (its code and data).
 */
package com.mf.mpos.message;

import java.io.ByteArrayOutputStream;

public class MessageSend {
    final int code;
    final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public MessageSend(int code) {
        this.code = code;
    }

    public void Add(byte[] b) {
        data.write(b, 0, b.length);
    }
}
