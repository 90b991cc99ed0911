/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.api.CommunicationCallback: link events.
 */
package com.landicorp.robert.comm.api;

public interface CommunicationCallback {
    void onReceive(byte[] data);

    void onRawDataReceived(byte[] data);

    void onDeviceError(int code, String message);

    void onDeviceConnected();

    void onDeviceDisconnected();
}
