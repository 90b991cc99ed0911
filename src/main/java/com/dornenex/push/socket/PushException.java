/*
 * getMessage returns this class's own protected field, which stays null unless set.
 */
package com.dornenex.push.socket;

public class PushException extends Exception {

	protected String message;

	public PushException() {
	}

	@Override
	public String getMessage() {
		return message;
	}
}
