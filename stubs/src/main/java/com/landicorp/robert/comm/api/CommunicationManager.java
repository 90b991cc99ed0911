/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.api.CommunicationManager: the link layer under the
 * SDK's BasicReader. No link exists here: a device opens, takes what is sent and answers nothing (the app's
 * own reader calls go through com.landicorp.a.a.a.a_2, which presents the card).
 */
package com.landicorp.robert.comm.api;

import android.content.Context;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.param.CommParameter;

import java.util.List;

public class CommunicationManager {
    public enum DeviceType {
        AUDIOJACK, BLUETOOTH
    }

    public enum CommunicationMode {
        MODE_DUPLEX, MODE_MASTERSLAVE
    }

    /** Log switch. */
    public static class LogCtrl {
        private int level;

        public void setLogLevel(int level) {
            this.level = level;
        }
    }

    private static final LogCtrl LOG = new LogCtrl();
    private boolean open;

    public static CommunicationManager getInstance(DeviceType type, Context context) {
        return new CommunicationManager();
    }

    public static void searchDevices(DeviceType type, boolean includeLocal, boolean autoStop, long duration, Context context) {
    }

    public static void stopSearchDevices() {
    }

    /**
     * Gives fixed text rather than the library's version, as the SDK does.
     */
    public static String getLibVersion() {
        return "stand-in";
    }

    public static LogCtrl getLogCtrl() {
        return LOG;
    }

    public int openDevice(String identifier) {
        open = identifier != null;
        return open ? 0 : -1;
    }

    public int openDevice(String identifier, CommunicationCallback callback, CommunicationMode mode) {
        int r = openDevice(identifier);
        if (r == 0 && callback != null) callback.onDeviceConnected();
        return r;
    }

    public int openDevice(String identifier, CommParameter param, CommunicationCallback callback, CommunicationMode mode) {
        return openDevice(identifier, callback, mode);
    }

    public void closeDevice() {
        open = false;
    }

    public boolean isConnected() {
        return open;
    }

    public int exchangeData(List<Byte> data, int timeout) {
        return open ? 0 : -1;
    }

    public int exchangeData(List<Byte> data, int timeout, CommunicationCallback callback) {
        return open ? 0 : -1;
    }

    public void cancelExchange() {
    }

    /**
     * Always ends in onDownloadError (2 when a device is open, else 1) and never reports progress
     * or completion, unlike the SDK, which sends the file to the reader.
     */
    public void downLoad(String path, DownloadCallback callback) {
        callback.onDownloadError(open ? 2 : 1);
    }
}
