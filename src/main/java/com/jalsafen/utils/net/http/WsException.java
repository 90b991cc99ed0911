/*
 * Carries an integer error code alongside the usual exception message, which is null when only a
 * code is given; getErrCode and getCode return the same value.
 */
package com.jalsafen.utils.net.http;

/**
 * A failed web-service call: a numeric error code and, when the server or the caller gave one,
 * its text. The codes the app uses itself: 33 a reply that cannot be read, 35 a request that
 * failed, 36 a timeout or no network. WSError is the same error under the name most files use.
 */
public class WsException extends Exception {
	private final int errCode;

	public WsException(int errCode) {
		this(errCode, null);
	}

	public WsException(int errCode, String message) {
		super(message);
		this.errCode = errCode;
	}

	public int getErrCode() {
		return errCode;
	}

	public int getCode() {
		return errCode;
	}
}
