/*
 * Single listener through which BleService delivers its events as ResponseMessage objects.
 */
package com.zaldalia.p27.lib.bluetooth4;

public interface ResultCallback {
	public void onResult(ResponseMessage response);
}
