/* Stand-in for Google Maps' marker (see com.google.android.gms.maps.MapView): remove() takes it off its map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.position = options.position;
        this.title = options.title;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
