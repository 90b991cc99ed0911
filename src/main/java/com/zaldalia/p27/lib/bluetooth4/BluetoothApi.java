/*
 * Operations a caller uses to scan, connect, exchange request and reply bytes, and disconnect;
 * BluetoothApiImpl forwards each to BleService.
 */
package com.zaldalia.p27.lib.bluetooth4;

import java.util.List;

public interface BluetoothApi {
	public void stopScan();

	public void setCallback(ResultCallback callback);

	public void connect(String ka);

	public void startScan(List<String> uuids, long scanMillis);

	public byte[] write(byte[] requestData, int timeout);
	
	public void disconnect(String ka);

}
