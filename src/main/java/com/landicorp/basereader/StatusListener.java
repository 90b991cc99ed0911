package com.landicorp.basereader;

/**
 * Callback for returning operation status
 */
public interface StatusListener {
	/**
	 * Called when operation status is reported
	 * @param statusCode Status code number
	 * @param statusText Status description
	 */
	void onStatus(int statusCode,String statusText);
}
