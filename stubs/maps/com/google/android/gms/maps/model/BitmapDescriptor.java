// Stand-in for the Google Maps Android API (support-library version, not served here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The drawable id of fromResource, 0 for defaultMarker. */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
