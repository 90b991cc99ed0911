/*
 * Checked exception whose getMessage returns a field set only by the string constructor, so the
 * no-argument form gives null.
 */
package com.jalsafen.utils.client.api;

public class PhoneMsgException extends Exception {
	protected String message;

	public PhoneMsgException() {}

	public PhoneMsgException(String paramString) {
		super(paramString);
		this.message = paramString;
	 }
   
	public String getMessage() {
       return this.message;
	 }
}
