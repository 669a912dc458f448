/*
 * Stand-in for the Gaode (AMap) location SDK (com.amap.api.location), which needs its maker's
 * servers and cannot work here. Receives location results. Written from this app's calls.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
