/*
 * Callback with a single method receiving an integer result code.
 */
package com.newland.controller.Listener;


public interface DisperseTMKListener {

	void result(int resultCode);

}
