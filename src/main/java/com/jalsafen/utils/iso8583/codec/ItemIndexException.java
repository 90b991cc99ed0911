/*
 * Runtime exception carrying an item index in a public field; it has no message.
 */
package com.jalsafen.utils.iso8583.codec;

public class ItemIndexException extends RuntimeException {

	public int index = 0;

	public ItemIndexException(int index) {

		this.index = index;
	}

}
