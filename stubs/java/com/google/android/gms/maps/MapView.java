// Stand-in for Google Maps' MapView (a renderer, not rebuilt): a FrameLayout in which the map shows
// each marker and line as a child view. Only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * The shown map reports a camera change, as the real one does once it is laid out.
     */
    public void onResume() {
        map.reportCameraChange();
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }
}
