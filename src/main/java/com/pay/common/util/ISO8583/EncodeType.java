/*
 * Lists the three encodings a field value can use: BCD, ASCII and binary.
 */
package com.pay.common.util.ISO8583;

public enum EncodeType {
	BCD,
	ASCII,
	BINARY;
}
