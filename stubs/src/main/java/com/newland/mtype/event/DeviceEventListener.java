/* Stand-in for the Newland ME SDK's DeviceEventListener. */
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T extends DeviceEvent> {
    void onEvent(T event, Handler handler);

    Handler getUIHandler();
}
