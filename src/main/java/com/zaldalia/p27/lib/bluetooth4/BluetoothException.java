/*
 * Checked exception carrying only a message, which is passed straight to Exception.
 */
package com.zaldalia.p27.lib.bluetooth4;

public class BluetoothException extends Exception {
    public BluetoothException(String msg) {
        super(msg);
    }
}
