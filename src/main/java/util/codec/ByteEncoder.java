/*
 * Standard Base64 with padding and no line breaks; the bytes 1, 2, 3 encode as "AQID".
 */
package util.codec;

import java.util.Base64;

/** Base64 text of bytes, as the push protocol sends a message digest before its CRC is taken. */
public class ByteEncoder {
	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
