/* Stand-in for the Newland ME SDK's ConnectionCloseEvent: the link to the reader closed. */
package com.newland.mtype;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class ConnectionCloseEvent extends AbstractProcessDeviceEvent {
    public ConnectionCloseEvent(ProcessState state, Exception exception) {
        super(state, exception);
    }
}
