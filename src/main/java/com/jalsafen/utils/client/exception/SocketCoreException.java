package com.jalsafen.utils.client.exception;

/**
 * Checked exception that SocketCore throws on failure; SocketCore never sets message, so
 * getMessage returns null.
 */
public class SocketCoreException extends Exception {
	protected String message;

	@Override
	public String getMessage() {
		return message;
	}

}
