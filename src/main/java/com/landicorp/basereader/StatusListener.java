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

	/** BasicReader reports failures under this name; it is the same status report. */
	default void onError(int errorCode, String errorMessage) {
		onStatus(errorCode, errorMessage);
	}
}
