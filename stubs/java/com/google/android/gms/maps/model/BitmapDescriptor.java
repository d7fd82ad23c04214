// Stand-in for Google Maps' BitmapDescriptor (a renderer's model, not rebuilt): marker icons are
// not drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
