/*
 * Receives batch TLV data from the reader, tagged with a box id.
 */
package com.jalsafen.zyt.bbpos.bt;

public abstract class BatchDataCallback {

	public abstract void onBatchData(int boxId, String tlv);
}
