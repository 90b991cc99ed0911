/*
 * Unchecked exception built from a message, a cause, or both, so callers need not declare it.
 */
package com.pay.common.util.ISO8583;

public class ICNotSupportException extends RuntimeException{

	public ICNotSupportException(String message) {
		super(message);
	}

	public ICNotSupportException(String message, Throwable cause) {
		super(message, cause);
	}

	public ICNotSupportException(Throwable cause) {
		super(cause);
	}

}
