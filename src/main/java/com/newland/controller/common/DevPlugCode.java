/*
 * Integer codes for device plug events; 1001 and 1002 also appear in EventID.
 */
package com.newland.controller.common;

public class DevPlugCode {

	public final static int DEVICE_IN = 1000;
	public final static int DEVICE_CHECKED = 1001;
	public final static int DEVICE_OUT = 1002;
}
