/*
 * Holds only a result message string.
 */
package com.jalsafen.utils.client.bean;

public class UploadPicResult {
	public String resultMsg;
}
