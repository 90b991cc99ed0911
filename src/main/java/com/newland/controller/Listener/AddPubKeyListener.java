/*
 * Callback with one method taking the integer code of a result.
 */
package com.newland.controller.Listener;


public interface AddPubKeyListener {

	void result(int resultCode);

}
