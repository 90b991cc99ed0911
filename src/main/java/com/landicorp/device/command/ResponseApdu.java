/*
 * Represents a response APDU made of data followed by two status bytes. parseResponse splits a raw
 * packet into these parts and read rebuilds the same layout, so parsing then reading returns the
 * original bytes.
 */
package com.landicorp.device.command;

import com.landicorp.basereader.PacketSource;

public class ResponseApdu extends PacketSource {
    private byte sw1;
    private byte sw2;
    private byte[] data;

    public void setSw1(byte sw1) {
        this.sw1 = sw1;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] read() throws Exception {
        int index = 0;
        int len = this.data != null ? this.data.length : 0;
        // data followed by SW1 and SW2
        byte[] tmp = new byte[len + 2];
        if (this.data != null) {
            System.arraycopy(this.data, 0, tmp, index, len);
        }
        index += len;
        tmp[index++] = this.sw1;
        tmp[index++] = this.sw2;
        return tmp;
    }

    public PacketSource parseResponse(byte[] packet) {
        // The packet needs at least two bytes. For {0x6F, 0x01, 0x90, 0x00}, SW2 = 0x00, SW1 =
        // 0x90 and data = {0x6F, 0x01}; a two-byte packet leaves data empty, not null.
        this.setSw2(packet[packet.length - 1]);
        this.setSw1(packet[packet.length - 2]);
        byte[] tmp = new byte[packet.length - 2];
        System.arraycopy(packet, 0, tmp, 0, tmp.length);
        this.setData(tmp);
        return this;
    }

    public void setSw2(byte sw2) {
        this.sw2 = sw2;
    }

    public byte[] getData() {
        return this.data;
    }

    public byte getSw1() {
        return this.sw1;
    }

    public byte getSw2() {
        return this.sw2;
    }
}
