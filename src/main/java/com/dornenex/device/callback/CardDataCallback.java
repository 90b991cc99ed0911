/*
 * Delivers all three track strings together, or an error code.
 */
package com.dornenex.device.callback;

public interface CardDataCallback
{
	public void onCardData(String track1Data, String track2Data, String track3Data);

	public void onError(int code, String message);
}
