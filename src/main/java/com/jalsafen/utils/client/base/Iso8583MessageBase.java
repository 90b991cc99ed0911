/*
 * Holds operator code, login key, MAC key and field 5 text; subclasses build the field 4 bytes.
 */
package com.jalsafen.utils.client.base;

public abstract class Iso8583MessageBase {
	public String operatorCode;
	public String loginKey;
	public String macKey;
	public String field5;

	protected static final String split = "|";

	protected abstract byte[] generateField4Data();
}
