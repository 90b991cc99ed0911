/*
 * Stand-in for the yeepay mPOS device API's com.mpos.device.api.MposLCD: a device's display.
 */
package com.mpos.device.api;

public interface MposLCD {
    void clear();

    void showMesg(String message, int timeout);
}
