/* Stand-in for the Newland ME SDK's DeviceOutofLineException: the reader is not reachable. */
package com.newland.mtype;

public class DeviceOutofLineException extends DeviceRTException {
    public DeviceOutofLineException(String message) {
        super(1001, message);
    }
}
