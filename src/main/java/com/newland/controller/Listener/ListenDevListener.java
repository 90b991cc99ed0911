/*
 * Callback through which a device state is passed on as a plain int.
 */
package com.newland.controller.Listener;

public interface ListenDevListener {

	void setDeviceState(int state);

}
