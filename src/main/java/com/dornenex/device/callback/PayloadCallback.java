/*
 * Hands over one DataPacket; this interface has no error method.
 */
package com.dornenex.device.callback;

import com.dornenex.device.DataPacket;

public interface PayloadCallback
{

	public void onPayload(DataPacket packet);

}
