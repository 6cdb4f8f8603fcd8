// Stand-in for the Google Maps Android API (support-library version, not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng p : latLngs) points.add(p);
        return this;
    }

    /**
     * Width and colour are ignored; Polyline keeps only the points.
     */
    public PolylineOptions width(float width) { return this; }

    public PolylineOptions color(int color) { return this; }

    public List<LatLng> getPoints() { return points; }
}
