/*
 * Stand-in for the yeepay mPOS device API's com.mpos.device.api.WorkingKeyType: which working key is loaded.
 */
package com.mpos.device.api;

public enum WorkingKeyType {
    PIN_KEY, MAC_KEY
}
