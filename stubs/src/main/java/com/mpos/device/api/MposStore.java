/*
 * Stand-in for the yeepay mPOS device API's com.mpos.device.api.MposStore: a part of a device (no member is called).
 */
package com.mpos.device.api;

public interface MposStore {
}
