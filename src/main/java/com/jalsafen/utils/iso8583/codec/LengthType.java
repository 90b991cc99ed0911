/*
 * Lists the ways a field length is given: APPOINT, LLVAR or LLLVAR.
 */
package com.jalsafen.utils.iso8583.codec;

public enum LengthType {
	APPOINT, LLVAR, LLLVAR
}
