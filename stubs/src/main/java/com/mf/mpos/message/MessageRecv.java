/*
 * Stand-in for the MF mPOS SDK's com.mf.mpos.message.MessageRecv: the answer to a raw command.
 */
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;

public class MessageRecv {
    private final CommEnum.COMMRET ret;
    private final byte[] data;
    private int pos;

    MessageRecv(CommEnum.COMMRET ret, byte[] data) {
        this.ret = ret;
        this.data = data;
    }

    public CommEnum.COMMRET getCommRet() {
        return ret;
    }

    public byte[] readBytes(int n) {
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }
}
