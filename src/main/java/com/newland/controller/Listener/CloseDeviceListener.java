/*
 * Callback whose only method reports an integer result code back.
 */
package com.newland.controller.Listener;


public interface CloseDeviceListener {

	void result(int resultCode);

}
