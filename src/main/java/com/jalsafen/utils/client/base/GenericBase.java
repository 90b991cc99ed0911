/*
 * Contract for a client call: send a request bean, then parse raw response bytes for a key into T.
 */
package com.jalsafen.utils.client.base;

public abstract class GenericBase<T, R> {
	public abstract T send(R requestBean) throws Exception;

	protected abstract T parseResponse(String sendKey, byte[] responseData) throws Exception;

}
