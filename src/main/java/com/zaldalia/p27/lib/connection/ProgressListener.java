/*
 * Receives progress updates as a single int value for each update.
 */
package com.zaldalia.p27.lib.connection;

public interface ProgressListener {

	void onProgress(int value);
}
