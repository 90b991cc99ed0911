/*
 * Callback that receives batch TLV data together with an error code.
 */
package com.jalsafen.zyt.bbpos;

public abstract class BatchDataCallback {
    public abstract void onBatchData(int errCode, String tlv);
}
