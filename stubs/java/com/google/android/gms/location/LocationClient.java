// Stand-in for Google Play services' LocationClient (a device, not rebuilt): fixes come from the
// platform LocationManager's GPS provider; connect() reports onConnected later on the main thread,
// and only from then on isConnected(), as the real client does. Only the members the app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reportConnected = new Runnable() {
        @Override
        public void run() {
            connected = true;
            callbacks.onConnected(null);
        }
    };

    /**
     * failedListener is ignored here, so no connection failure ever reaches it, unlike the real
     * client, which reports failures to it.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        handler.post(reportConnected);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        handler.removeCallbacks(reportConnected);
        connected = false;
    }

    public Location getLastLocation() {
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * A new request for the same listener replaces the old one; after the request's number of
     * updates the listener is removed.
     */
    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener gpsListener = new android.location.LocationListener() {
            private int updates;

            @Override
            public void onLocationChanged(Location location) {
                if (++updates == request.getNumUpdates()) {
                    removeLocationUpdates(listener);
                }
                listener.onLocationChanged(location);
            }
        };
        requests.put(listener, gpsListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, gpsListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener gpsListener = requests.remove(listener);
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
    }
}
