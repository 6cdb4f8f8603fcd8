// Stand-in for the Google Maps Android API (support-library version, not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Keeps what the app put on it; the getters and clickMarker are the stand-in's hooks for tests. */
public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraUpdate lastCameraUpdate;
    private MapStyleOptions mapStyle;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public boolean setMapStyle(MapStyleOptions style) {
        try {
            // A null style throws here, unlike GoogleMap, which takes null as clearing the style.
            new JSONArray(style.json);
        } catch (JSONException e) {
            return false;
        }
        mapStyle = style;
        return true;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    /**
     * Only records the update; unlike GoogleMap, nothing moves and no camera position is kept.
     */
    public void animateCamera(CameraUpdate update) { lastCameraUpdate = update; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        for (Polyline p : polylines) p.remove();
        markers.clear();
        polylines.clear();
    }

    public List<Marker> getMarkers() { return markers; }

    /** Polylines added since the last clear() and not removed. */
    public List<Polyline> getPolylines() {
        List<Polyline> shown = new ArrayList<>();
        for (Polyline p : polylines) if (!p.isRemoved()) shown.add(p);
        return shown;
    }

    public CameraUpdate getLastCameraUpdate() { return lastCameraUpdate; }

    public MapStyleOptions getMapStyle() { return mapStyle; }

    /** A tap on the marker: the listener, then (unless it returned true) the default info window and camera move. */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return true;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }
}
