// Stand-in for the Google Maps Android API (support-library version, not served here).
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latLng) { position = latLng; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }

    /**
     * Never cleared, unlike the real marker, whose info window closes when another one opens.
     */
    public void showInfoWindow() { infoWindowShown = true; }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    /** Stand-in hook: the icon it was given. */
    public BitmapDescriptor getIcon() { return icon; }
}
