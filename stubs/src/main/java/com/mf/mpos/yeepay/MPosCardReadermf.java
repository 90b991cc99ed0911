/*
 * Stand-in for the MF SDK's yeepay adapter piece com.mf.mpos.yeepay.MPosCardReadermf: the card reader of
 * a yeepay device (no member of it is called).
 */
package com.mf.mpos.yeepay;

import com.mpos.device.api.MposCardReader;

public class MPosCardReadermf implements MposCardReader {
}
