/*
 * Unchecked error TlvParser raises when TLV data overruns its input.
 */
package com.jalsafen.utils.iso8583.codec;

public class Iso8583Exception extends RuntimeException {
	public Iso8583Exception(String message){
		super(message);
	}
}
