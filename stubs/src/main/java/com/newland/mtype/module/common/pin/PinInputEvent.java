/* Stand-in for the Newland ME SDK's PinInputEvent: the encrypted PIN block typed on the reader. */
package com.newland.mtype.module.common.pin;

public class PinInputEvent {
    private final byte[] encrypPin;

    public PinInputEvent(byte[] encrypPin) {
        this.encrypPin = encrypPin;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }
}
