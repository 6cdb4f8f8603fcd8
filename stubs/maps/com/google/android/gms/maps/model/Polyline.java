// Stand-in for the Google Maps Android API (support-library version, not served here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        points = options.getPoints();
    }

    public List<LatLng> getPoints() { return points; }

    public void remove() { removed = true; }

    /** Stand-in hook: whether remove() (or the map's clear()) ran. */
    public boolean isRemoved() { return removed; }
}
