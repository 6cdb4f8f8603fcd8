// Stand-in for the Google Maps Android API (support-library version, not served here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    /**
     * The hue is ignored, unlike the real factory, so every default marker looks alike.
     */
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(0); }

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId); }
}
