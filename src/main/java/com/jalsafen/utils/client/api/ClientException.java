/*
 * Checked exception whose getMessage returns a field set only by the string constructor, so the
 * no-argument form gives null.
 */
package com.jalsafen.utils.client.api;

	public class ClientException extends Exception {
	protected String message;

	public ClientException() {
	}

	public ClientException(String paramString) {
		super(paramString);
		this.message = paramString;
	}

	public String getMessage() {
		return this.message;
	}
}
