/*
 * Registers GPS and network listeners with LocationManager, each asking for updates every 60 s at
 * any distance. Every non-null fix is saved as latitude, longitude and islocation in
 * "lefulocation" preferences and posted to the handler as message 256; a disabled provider posts
 * 512. startUpdates and stopUpdates pair up through the two listener fields, which are null while
 * not registered.
 */
package com.jalsafen.zyt.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.jalsafen.ttfzf.R;

public class LocationTracker {

    private LocationManager locationManager;
    private ProviderListener gpsListener;
    private ProviderListener networkListener;
    private Context context;
    private Handler handler;
    private LocationCallback callback;
    private String latitude = "";
    private String longitude = "";

    @SuppressWarnings("unused")
    private TelephonyManager telephonyManager;

    public LocationTracker(Context context, Handler serverContent, LocationCallback aCallback) {
        this.context = context;
        this.handler = serverContent;
        this.callback = aCallback;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    }

    public void startUpdates() {
        try {
            // The null check stops repeated startUpdates calls from registering a second listener.
            if (gpsListener == null) {
                gpsListener = new ProviderListener(callback);
                // gps, every 60s, any distance
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        60000L,
                        0.0F, gpsListener);
            }
        } catch (Exception e) {
            // If GPS fails, both listeners are cleared and a toast is shown; the network block
            // below still tries its own registration.
            gpsListener = networkListener = null;
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.location_gps_fail_msg),
                    Toast.LENGTH_LONG).show();
        }

        try {
            // WIFI or telcom network
            if (networkListener == null) {
                networkListener = new ProviderListener(callback);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        60000L,
                        0.0F, networkListener);
            }
        } catch (Exception e) {
            // Only the network listener is cleared here, so a working GPS registration stays.
            networkListener = null;
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.location_wifi_fail_msg),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * commit writes synchronously, so the value is stored before onLocationChanged posts its
     * message.
     */
    public void saveLocationPref(String key, String value) {

        SharedPreferences.Editor editor = context.getSharedPreferences("lefulocation",
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();

    }

    /**
     * Unregisters and nulls each listener, so a later startUpdates can register afresh.
     */
    public void stopUpdates() {
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
        if (callback != null) {
            callback = null;
        }

    }

    class ProviderListener implements LocationListener {

        public ProviderListener(LocationCallback callback) {
            LocationTracker.this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {

            // Location returned.
            if (location != null) {
                // Values are stored as decimal strings from the Location's doubles.
                saveLocationPref("latitude", "" + location.getLatitude());
                saveLocationPref("longitude", "" + location.getLongitude());
                saveLocationPref("islocation", "y");
                if (handler != null) {
                    handler.obtainMessage(256, location)
                            .sendToTarget();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

            if (handler != null) {
                // Carries no object; LocationHelper's handler ignores this code.
                handler.obtainMessage(512).sendToTarget();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

}
