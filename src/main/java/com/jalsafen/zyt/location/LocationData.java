/*
 * Latitude and longitude kept as strings, both empty until assigned.
 */
package com.jalsafen.zyt.location;

public class LocationData {
	public String latitude = "", longitude = "";
}
