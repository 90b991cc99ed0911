/*
 * Registered by startEmv; receives the TLV data of online processing requests.
 */
package com.jalsafen.zyt.bbpos.bt;

public abstract class OnlineProcessCallback {

	public abstract void onOnlineProcess(int boxId, String tlvData);
}
