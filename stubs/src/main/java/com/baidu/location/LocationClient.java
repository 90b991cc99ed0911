/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient: a client that is
 * started and stopped (the members the app and its screens call). Each start reads the phone's
 * last known position from Android's LocationManager (GPS, then network) and tells the registered
 * listeners on the main thread; a phone without a position gets a fix of 0, 0, which the screens
 * take as "no fix".
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public boolean isStarted() {
        return started;
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option == null ? new LocationClientOption() : option;
    }

    public void start() {
        started = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                Location last = lastKnown();
                // The coordinates are Android's own, as they stand. The option's coordinate type
                // is never applied, unlike the SDK, which gives them in the type that was set.
                BDLocation fix = last == null ? new BDLocation(0, 0) : new BDLocation(last.getLatitude(), last.getLongitude());
                List<BDLocationListener> now;
                synchronized (listeners) {
                    now = new ArrayList<BDLocationListener>(listeners);
                }
                // Each start gives only this one fix. With a scan span of 1000 or more the client
                // stays started, but no later fix comes, unlike the SDK, which locates again every
                // span.
                for (BDLocationListener l : now) {
                    l.onReceiveLocation(fix);
                }
                // A scan span under one second asks for a single fix.
                if (option.getScanSpan() < 1000) {
                    started = false;
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private Location lastKnown() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
