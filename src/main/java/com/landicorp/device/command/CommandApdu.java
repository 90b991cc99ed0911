/*
 * Builds a command APDU and serialises it for the packet layer through read, the PacketSource
 * hook. Header bytes and Le are set one at a time, and setData keeps dataLength in step with the
 * data array.
 */
package com.landicorp.device.command;

import com.landicorp.basereader.PacketSource;

public class CommandApdu extends PacketSource {
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private int dataLength;
    private byte[] data;
    private byte le;

    public void setCla(byte cla) {
        this.cla = cla;
    }

    public void setData(byte[] data) {
        if (data != null) {
            this.dataLength = data.length;
            this.data = data;
        } else {
            this.dataLength = 0;
            this.data = null;
        }

    }

    /**
     * Always writes a two-byte big-endian length, 00 00 when there is no data, so the frame is 7 +
     * data length bytes; 3 data bytes give CLA INS P1 P2 00 03 d1 d2 d3 Le, 10 bytes in all.
     */
    @Override
    public byte[] read() {
        byte[] temp = new byte[6 + this.dataLength + 1];
        int index = 0;
        temp[index++] = this.cla;
        temp[index++] = this.ins;
        temp[index++] = this.p1;
        temp[index++] = this.p2;
        if (this.dataLength != 0) {
            temp[index++] = (byte) (this.data.length >> 8 & 255);
            temp[index++] = (byte) (this.data.length >> 0 & 255);
            System.arraycopy(this.data, 0, temp, index, this.data.length);
            index += this.data.length;
        } else {
            temp[index++] = 0;
            temp[index++] = 0;
        }

        temp[index++] = this.le;
        return temp;
    }

    public void setIns(byte ins) {
        this.ins = ins;
    }

    public void setP1(byte p1) {
        this.p1 = p1;
    }

    public void setP2(byte p2) {
        this.p2 = p2;
    }

    public void setLe(byte le) {
        this.le = le;
    }
}
