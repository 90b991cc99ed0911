/*
 * LCD stub: clear and showMesg are empty, so nothing is displayed.
 */
package com.mf.mpos.yeepay;

import com.mpos.device.api.MposLCD;

public class MposLCDmf implements MposLCD {
	@Override
	public void clear() {
	}

	@Override
	public void showMesg(String message, int timeout) {
	}
}
