/*
 * Stand-in for Google Maps' MapView (com.google.android.gms:play-services-maps): the real one
 * needs Google Play services, which Robolectric has not, and then never hands out its map. Only
 * the members the app calls: a plain grey area whose map (GoogleMap) keeps the markers and camera
 * the app sets, handed to getMapAsync's callback on the main thread once the view is created.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Empty, like onResume; the real MapView needs these lifecycle calls.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
