/* Stand-in for the Newland ME SDK's DeviceEvent. */
package com.newland.mtype.event;

public interface DeviceEvent {
    boolean isSuccess();

    boolean isFailed();
}
