/*
 * Both constructors only forward to WsException; HttpUtil throws this with 36 for no answer and 35
 * for a bad status.
 */
package com.jalsafen.utils.http;

import com.jalsafen.utils.net.http.WsException;

/**
 * A failed web-service call (code and text); the name most files use for WsException, so that a
 * catch of either type catches what HttpUtil and the parsers throw.
 */
public class WSError extends WsException {
	public WSError(int errCode) {
		super(errCode);
	}

	public WSError(int errCode, String message) {
		super(errCode, message);
	}
}
