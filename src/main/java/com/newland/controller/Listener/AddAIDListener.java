/*
 * Callback whose one method receives an operation's integer result code.
 */
package com.newland.controller.Listener;


public interface AddAIDListener {

	void result(int resultCode);

}
