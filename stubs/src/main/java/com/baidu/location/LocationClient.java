/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient: a client that is
 * started and stopped (the members the app and its screens call).
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {
    private final Context context;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
