/* Stand-in for the Newland ME SDK's AbstractProcessDeviceEvent: the outcome of a reader process. */
package com.newland.mtype.event;

public abstract class AbstractProcessDeviceEvent implements DeviceEvent {
    public enum ProcessState { SUCCESS, FAILED, USER_CANCELED }

    private final ProcessState state;
    private final Exception exception;

    protected AbstractProcessDeviceEvent(ProcessState state, Exception exception) {
        this.state = state;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return state == ProcessState.SUCCESS;
    }

    public boolean isFailed() {
        return state == ProcessState.FAILED;
    }

    public boolean isUserCanceled() {
        return state == ProcessState.USER_CANCELED;
    }

    public Exception getException() {
        return exception;
    }
}
