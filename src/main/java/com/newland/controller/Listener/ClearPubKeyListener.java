/*
 * Callback interface; its one method is given an integer result code.
 */
package com.newland.controller.Listener;


public interface ClearPubKeyListener {

	void result(int resultCode);

}
