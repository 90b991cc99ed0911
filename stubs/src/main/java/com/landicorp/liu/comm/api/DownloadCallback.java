/*
 * Stand-in for the Landi SDK's com.landicorp.liu.comm.api.DownloadCallback: firmware download progress.
 */
package com.landicorp.liu.comm.api;

public interface DownloadCallback {
    void onDownloadProgress(int current, int total);

    void onDownloadError(int code);

    void onDownloadComplete();
}
