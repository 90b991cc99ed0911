/* Stand-in for the Newland ME SDK's ProcessTimeoutException. */
package com.newland.mtype;

public class ProcessTimeoutException extends DeviceRTException {
    public ProcessTimeoutException(String message) {
        super(1, message);
    }
}
