/*
 * Stand-in for the Landi SDK's obfuscated com.landicorp.robert.comm.api.d: link types and the search
 * callback.
 */
package com.landicorp.robert.comm.api;

public class d {
    public enum b {
        AUDIOJACK, BLUETOOTH
    }

    /** a() when the search ends, a(device) for each reader found. */
    public interface c {
        void a();

        void a(DeviceInfo device);
    }
}
