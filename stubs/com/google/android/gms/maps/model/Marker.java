/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app
 * and Google's servers and cannot work here. A marker on the map, with its z-index; one marker at
 * a time shows its info window. Written from this app's calls.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

    private static Marker infoWindowShown;
    private final GoogleMap map;
    private final MarkerOptions options;
    private float zIndex;
    private boolean removed;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void showInfoWindow() {
        infoWindowShown = this;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown == this && !removed;
    }

    public void remove() {
        removed = true;
        map.removeMarker(this);
    }
}
