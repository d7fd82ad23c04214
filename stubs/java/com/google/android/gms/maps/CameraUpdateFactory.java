// Stand-in for Google Maps' CameraUpdateFactory (a renderer, not rebuilt). Bounds are fitted by
// centring on them at the largest whole zoom that shows their span; the padding is not drawn.
// Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        return newLatLngZoom(bounds.getCenter(), (float) Math.floor(Math.log(360 / span) / Math.log(2)));
    }
}
