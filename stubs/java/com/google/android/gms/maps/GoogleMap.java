// Stand-in for Google Maps' GoogleMap (a renderer, not rebuilt). Each marker shows as a child view
// of its MapView, titled, whose click goes to the marker-click listener and, when that does not
// consume it, to the info-window listener; each line is a child view tagged with its Polyline.
// Camera changes are reported later on the main thread, never from inside the call that moved the
// camera. Only the members the app calls.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
    private final MapView view;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * Ignored here; the real map draws the user's location and a my-location button.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView markerView = new TextView(view.getContext());
        markerView.setText(options.getTitle());
        markerView.setTag(marker);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
                if (!consumed && infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.addView(markerView);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints());
        View lineView = new View(view.getContext());
        lineView.setTag(polyline);
        view.addView(lineView);
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        reportCameraChange();
    }

    /**
     * Jumps at once here, while the real map animates over time, so the new position is final when
     * this returns.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    void reportCameraChange() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
    }
}
