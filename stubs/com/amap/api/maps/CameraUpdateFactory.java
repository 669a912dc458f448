/*
 * Stand-in for the Gaode (AMap) map SDK (com.amap.api.maps), which draws from its maker's servers
 * and cannot work here. Makes camera moves. Written from this app's calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate changeLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }
}
