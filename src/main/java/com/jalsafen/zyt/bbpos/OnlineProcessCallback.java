/*
 * Callback that receives online-processing TLV data together with an error code.
 */
package com.jalsafen.zyt.bbpos;

public abstract class OnlineProcessCallback {
    public abstract void onOnlineProcess(int errCode, String tlv);
}
