/*
 * Takes a single location fix through a LocationTracker. The constructor builds the handler and
 * the tracker and then starts updates. When the handler gets message 256 with a non-null Location,
 * it notifies the callback and stops tracking.
 */
package com.jalsafen.zyt.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

public class LocationHelper {
	/**
	 * Static, so every instance uses the context passed to the most recent constructor.
	 */
	private static Context context;

	private LocationTracker tracker;

	private boolean running = false;

	private Handler handler;

	private LocationCallback callback;

	public LocationHelper(Context context, LocationCallback aCallback) {
		this.context = context;
		callback = aCallback;
		init();
		startTracking();
	}

	/**
	 * Initializes the handler and creates a new tracker.
	 */
	public void init() {
		// Handler() binds to the constructing thread's Looper, so the helper must be built on a
		// thread that has one.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 256 is the code ProviderListener sends for a fix; 512 (provider disabled) falls
				// through and is ignored.
				case 256: // location data update
					Location loc = (Location) msg.obj;
					if (loc != null) {
						callback.onLocationReceived();
						stopTracking();
					}
				}
			}
		};
		tracker = new LocationTracker(context, handler, callback);
	}

	/**
	 * Writes to the same "lefulocation" store as the tracker; commit blocks until the value is
	 * written.
	 */
	public void saveLocationPref(String key, String value) {

		SharedPreferences.Editor editor = context.getSharedPreferences("lefulocation",
				Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Stop tracking the location updates.
	 */
	public void stopTracking() {
		tracker.stopUpdates();
	}

	/**
	 * Start tracking the location updates.
	 */
	public void startTracking() {
		tracker.startUpdates();
	}

}
