/*
 * Single-method callback that is handed an integer result code.
 */
package com.newland.controller.Listener;


public interface ClearAIDListener {

	void result(int resultCode);

}
