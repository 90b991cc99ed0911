/*
 * One-method callback through which an integer result code is delivered.
 */
package com.newland.controller.Listener;


public interface DisperseWKeyListener {

	void result(int resultCode);

}
