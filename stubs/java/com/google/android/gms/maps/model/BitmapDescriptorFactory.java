// Stand-in for Google Maps' BitmapDescriptorFactory (a renderer, not rebuilt): marker icons are not
// drawn. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
