/*
 * Stand-in for the Gaode (AMap) map SDK (com.amap.api.maps), which draws from its maker's servers
 * and cannot work here. A marker on the map; the map keeps which one is on top and which shows its
 * info window. Written from this app's calls.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {

    private static Marker infoWindowShown;
    private static Marker top;
    private final AMap map;
    private final MarkerOptions options;
    private boolean removed;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = this;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown == this && !removed;
    }

    public void setToTop() {
        top = this;
    }

    public void remove() {
        removed = true;
        map.removeMarker(this);
    }
}
